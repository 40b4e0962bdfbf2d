package com.norsarix.app.session

/**
 * Host-local, typed view of the node-detail dialog and the inline confirms, popups
 * and overlays it can raise.
 */
data class NodeDetailObservation(
    // ---- loaded data ----------------------------------------------------------
    val nodeId: String,
    val nodeName: String?,
    val typeId: String?,
    val childCount: Int,
    val selectedChildCount: Int,
    val photoCount: Int,
    val loading: Boolean,
    val error: String?,

    // ---- local interactions ---------------------------------------------------
    /** Full-screen photo viewer open. */
    val fullScreenPhoto: Boolean,
    val showAddChild: Boolean,
    val showCamera: Boolean,
    val showPhotoSource: Boolean,
    val showMenu: Boolean,
    val uploadingPhoto: Boolean,
    val shotPresent: Boolean,
    val boxWhole: Boolean,
)
