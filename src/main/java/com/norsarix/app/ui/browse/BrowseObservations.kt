@file:JvmName("BrowseViewModelKt")

package com.norsarix.app.ui.browse

import com.norsarix.app.session.BrowseObservation

/**
 * Projects the browse state into a [BrowseObservation], reducing collections to their sizes.
 */
fun BrowseUiState.observation(): BrowseObservation = BrowseObservation(
    isLoading = isLoading,
    isRefreshing = isRefreshing,
    error = error,
    inventoryName = inventoryName,
    nodesCount = nodes.size,
    needsLocationCount = needsLocation.size,
    selectedCount = selectedIds.size,
    searchActive = search.active,
    searchQueryLength = search.query.length,
    searchResultsCount = searchResults?.size,
    searchTypeFilterCount = search.kindIds.size,
    searchOwnerFilterCount = search.ownerIds.size,
    showAddDialog = showAddDialog,
    showCamera = showCamera,
    showPhotoSource = showSourceDialog,
    sourceShotCaptured = addItem.sourceShot != null,
    ultraWide = addItem.box.isWhole,
)
