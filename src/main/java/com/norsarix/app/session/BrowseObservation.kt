package com.norsarix.app.session

/**
 * The inventory browse screen's state in comparable terms: the active [inventoryName];
 * the [itemCount] and how many of them [needsLocationCount]; the select-mode [selectedCount]; the
 * [searchActive] flag with the search [searchQueryLength] / [searchResultCount]; the active
 * [kindFilters] / [ownerFilters] counts; which dialogs are showing ([showAddDialog], [showCamera],
 * [showPhotoSource]); and whether a shot is present and whether the box is whole.
 */
data class BrowseObservation(
    val loading: Boolean,
    val refreshing: Boolean,
    val error: String?,
    val inventoryName: String,
    val itemCount: Int,
    val needsLocationCount: Int,
    val selectedCount: Int,
    val searchActive: Boolean,
    val searchQueryLength: Int,
    val searchResultCount: Int?,
    val kindFilters: Int,
    val ownerFilters: Int,
    val showAddDialog: Boolean,
    val showCamera: Boolean,
    val showPhotoSource: Boolean,
    val shotPresent: Boolean,
    val boxWhole: Boolean,
)
