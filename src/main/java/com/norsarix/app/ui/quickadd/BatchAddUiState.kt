package com.norsarix.app.ui.quickadd

import com.norsarix.app.ai.RetainedAddCorrection
import com.norsarix.app.batch.BatchSnapshot
import com.norsarix.app.batch.ParentCandidate
import com.norsarix.app.data.model.NodeType
import com.norsarix.app.portrait.PortraitSnapshot
import com.norsarix.app.ui.editor.ItemEditorDraft

/** Immutable state of the batch add screen. */
data class BatchAddUiState(
    val snapshot: BatchSnapshot,
    val toast: String? = null,
    val types: List<NodeType> = emptyList(),
    val parents: List<ParentCandidate> = emptyList(),
    val portrait: PortraitSnapshot = PortraitSnapshot.Empty,
    val loading: Boolean = true,
    val pendingWrites: Int = 0,
    val capturesInFlight: Int = 0,
    val error: String? = null,
    val review: BatchItemReview? = null,
    val editor: ItemEditorDraft? = null,
    val editorError: String? = null,
    val correction: RetainedAddCorrection? = null,
    /** Set while a write failed; leaving waits for a successful retry. */
    val leaveMessage: String? = null,
)
