/*
 * A reviewed correction with inventory snapshots from before and after, which serializes itself
 * through the review codec.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.InventorySnapshot

data class CorrectionReviewDocument internal constructor(
    val inventoryId: ReplicaInventoryId,
    val actionId: ReplicaOperationId,
    val kind: CorrectionOperationKind,
    val body: CorrectionBodyDocument,
    val checkpointToken: String,
    val before: InventorySnapshot,
    val after: InventorySnapshot,
    val attempted: Boolean,
    val replacement: ReplacementDraftDocument?,
) {
    /**
     * Uses the codec's key names, so the result decodes back through CorrectionReviewCodec.decode.
     */
    fun retainedEnvelope(): JsonObject = CorrectionReviewCodec.document(this)
}
