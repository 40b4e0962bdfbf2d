/*
 * Holds a stored correction draft with its kind, starting snapshot, setup, body, checkpoint token,
 * optional review handle and replacement, and builds its envelopes through codecs.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.Setup

data class CorrectionDraftDocument(
    val draftId: String,
    val kind: CorrectionOperationKind,
    val before: InventorySnapshot,
    val setup: Setup,
    val body: CorrectionBodyDocument,
    val checkpointToken: String,
    val reviewHandle: String?,
    val replacement: ReplacementDraftDocument?
) {
    fun retainedEnvelope(): JsonObject = CorrectionDraftCodec.document(this)
    fun bodyEnvelope(): JsonObject = body.retainedEnvelope()
}
