/*
 * Bundles a retained Add item with its Setup, status, conflicts, staged photo, crop and editor
 * state, and derives the saved and resolved flags from the status.
 */
package com.norsarix.app.ai

import com.norsarix.app.portrait.CropBox
import com.norsarix.reconciliation.Setup

data class RetainedAddDraft(
    val item: RetainedAddItem,
    val itemSetup: Setup,
    val status: RetainedAddStatus,
    val error: String?,
    val stagedPhoto: RetainedDraftPhoto?,
    val conflicts: List<AiFactConflict>,
    val sourceImage: RetainedBytes?,
    val crop: CropBox?,
    val cropPending: Boolean,
    val editorSnapshot: String?,
    val editorError: String?,
    val analysisOrigin: AiBounds?,
    val hasCorrection: Boolean,
) {
    init {
        // Construction fails when cropPending is true but crop is null; a null crop with nothing
        // pending is accepted.
        require(!cropPending || crop != null) { "A pending Add crop requires a selection" }
    }

    val isSaved: Boolean get() = status == RetainedAddStatus.Saved
    /**
     * Discarded also counts as resolved, so isResolved can be true while isSaved is false.
     */
    val isResolved: Boolean get() =
        status == RetainedAddStatus.Saved || status == RetainedAddStatus.Discarded
}
