package com.norsarix.app.session

/**
 * Host-local, typed view of the node-detail dialog and the inline confirms, popups
 * and overlays it can raise.
 */
data class NodeDetailObservation(
    // ---- loaded data ----------------------------------------------------------
    val nodeId: String,
    val nodeName: String?,
    val nodeTypeId: String?,
    val childCount: Int,
    val selectedCount: Int,
    val photoCount: Int,
    val isLoading: Boolean,
    val loadError: String?,

    // ---- local interactions ---------------------------------------------------
    /** Full-screen photo viewer open. */
    val fullScreenOpen: Boolean,
    val addingChildOpen: Boolean,
    val shootingPhoto: Boolean,
    val photoSourceOpen: Boolean,
    val menuOpen: Boolean,
    val uploadingPhoto: Boolean,
    val addingItemByPhoto: Boolean,
    val portraitBoxIsWhole: Boolean,
)
