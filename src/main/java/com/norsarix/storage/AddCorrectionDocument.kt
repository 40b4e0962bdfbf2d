package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.Setup

/** An Add item before correction, its target and source Setups, and Detail mappings. */
data class AddCorrectionDocument(
    val before: AddDraftItem,
    val setup: Setup,
    val kindId: String,
    val sourceSetup: Setup,
    val editorContext: AddEditorContext,
    val fileIn: String?,
    val mappings: List<CorrectionMappingDocument>
) {
    /**
     * Only the stored document fields, with no projection-only keys, so decode can read it back.
     */
    fun retainedEnvelope(): JsonObject = AddCorrectionCodec.document(this)
}
