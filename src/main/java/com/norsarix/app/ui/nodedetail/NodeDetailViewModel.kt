package com.norsarix.app.ui.nodedetail

import com.norsarix.app.portrait.PortraitSnapshot
import com.norsarix.app.session.NodeDetailObservation

/**
 * Returns null for an idle, empty screen. Otherwise nodeId stands in until the node loads. A
 * pending portrait's boxIsWhole overrides the form box.
 */
internal fun observation(state: NodeDetailUiState, nodeId: String): NodeDetailObservation? {
    val node = state.node
    if (node == null && state.error == null && !state.isLoading) return null
    return NodeDetailObservation(
        nodeId = node?.id ?: nodeId,
        nodeName = node?.name,
        nodeTypeId = node?.typeId,
        childCount = state.children.size,
        selectedCount = state.selectedChildIds.size,
        photoCount = state.photos.size,
        isLoading = state.isLoading,
        loadError = state.error,
        fullScreenOpen = state.fullScreenPhotoId != null,
        addingChildOpen = state.showAddChildSheet,
        shootingPhoto = state.showCamera,
        photoSourceOpen = state.showPhotoSource,
        menuOpen = state.showMenu,
        uploadingPhoto = state.isUploadingPhoto,
        addingItemByPhoto = state.portrait is PortraitSnapshot.Pending || state.addItem.sourceShot != null,
        portraitBoxIsWhole = (state.portrait as? PortraitSnapshot.Pending)?.boxIsWhole
            ?: state.addItem.box.isWhole,
    )
}
