/*
 * Wraps one review operation with its definition, action id, checkpoint token and affected
 * entries, and hands JSON conversion both ways to EditingDocumentCodec: admit decodes an object
 * into a document and retainedEnvelope encodes this one back.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.DetailDefinition

/**
 * The constructor is internal, so callers outside storage obtain instances through admit.
 */
data class DetailReviewDocument internal constructor(
    val definition: DetailDefinition,
    val actionId: ReplicaOperationId,
    val body: DetailReviewBodyDocument,
    val checkpointToken: String,
    val affected: List<DetailAffectedDocument>,
) {
    val definitionId: String get() = definition.id.value
    /**
     * Null for every kind but Promote; for Promote it is the number of mappings, possibly zero.
     */
    val mappingCount: Int? get() = (body as? DetailReviewBodyDocument.Promote)?.mappings?.size
    val kind: DetailReviewOperationKind get() = body.kind
    fun retainedEnvelope(): JsonObject = EditingDocumentCodec.review(this)

    companion object {
        fun admit(value: JsonObject): DetailReviewDocument = EditingDocumentCodec.decodeReview(value)
    }
}
