package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.Setup

/** One add session's state. */
@Suppress("CyclomaticComplexMethod")
data class AddDraftDocument(
    val item: AddDraftItem,
    val itemSetup: Setup,
    val status: AddDraftStatus,
    val error: String?,
    val photo: AddDraftPhoto?,
    val conflicts: List<AddDraftConflict>,
    /** The source image bytes. */
    val sourceImage: ByteArray?,
    /** A crop within the held photo, if any. */
    val crop: AddDraftCrop?,
    val cropPending: Boolean,
    /** The editor state as JSON. */
    val editorJson: String?,
    val editorError: String?,
    val analysisOriginJson: String?,
    val correction: AddCorrectionDocument?,
    internal val optionalFields: Set<AddDraftOptionalField>,
) {
    /**
     * True only when the status is Saved or Discarded. Every other status counts as unresolved,
     * whatever [error] or [conflicts] hold, because only the status is checked.
     */
    val isResolved: Boolean
        get() = status == AddDraftStatus.Saved || status == AddDraftStatus.Discarded

    /**
     * The retained envelope value for this document, as built by [AddDraftCodec.envelope].
     */
    fun retainedEnvelope(): JsonObject = AddDraftCodec.envelope(this)
}
