package com.norsarix.app.session

/**
 * The inventory browse screen's state in comparable terms: the active [inventoryName];
 * the [nodesCount] and how many of them [needsLocationCount]; the select-mode [selectedCount]; the
 * [searchActive] flag with the search [searchQueryLength] / [searchResultsCount]; the active
 * [searchTypeFilterCount] / [searchOwnerFilterCount] counts; which dialogs are showing ([showAddDialog], [showCamera],
 * [showPhotoSource]); and whether a shot is present and whether the box is whole.
 */
data class BrowseObservation(
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val error: String?,
    val inventoryName: String,
    val nodesCount: Int,
    val needsLocationCount: Int,
    val selectedCount: Int,
    val searchActive: Boolean,
    val searchQueryLength: Int,
    val searchResultsCount: Int?,
    val searchTypeFilterCount: Int,
    val searchOwnerFilterCount: Int,
    val showAddDialog: Boolean,
    val showCamera: Boolean,
    val showPhotoSource: Boolean,
    val sourceShotCaptured: Boolean,
    val ultraWide: Boolean,
)
