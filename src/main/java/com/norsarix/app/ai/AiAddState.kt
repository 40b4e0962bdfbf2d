/*
 * Holds the state of one AI Add workflow as a single immutable value, changed by copying. Its
 * defaults describe a fresh start in the Camera phase with no drafts, errors, editor or pending
 * writes.
 */
package com.norsarix.app.ai

import com.norsarix.app.data.model.NodeType
import com.norsarix.app.ui.editor.ItemEditorDraft

data class AiAddState(
    val phase: AiAddPhase = AiAddPhase.Camera,
    val handle: String? = null,
    val drafts: List<RetainedAddDraft> = emptyList(),
    val types: List<NodeType> = emptyList(),
    val busy: Boolean = false,
    val capturing: Boolean = false,
    val error: String? = null,
    val editor: ItemEditorDraft? = null,
    val crop: AiCropState? = null,
    val pendingWrites: Int = 0,
    val refining: Boolean = false,
    val refineText: String = "",
    val refinement: AiRefinement? = null,
    val correction: RetainedAddCorrection? = null,
)
