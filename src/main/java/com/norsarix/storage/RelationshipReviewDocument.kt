package com.norsarix.storage

import com.google.gson.JsonObject

/**
 * Outside storage, instances come only through admit, which decodes via the codec; retainedEnvelope encodes back
 * through that same codec.
 */
data class RelationshipReviewDocument internal constructor(
    val inventoryId: ReplicaInventoryId,
    val actionId: ReplicaOperationId,
    val body: RelationshipOperationBodyDocument,
    val checkpointToken: String,
    val projection: RelationshipReviewProjection
) {
    fun retainedEnvelope(): JsonObject = RelationshipReviewDocumentCodec.document(this)

    companion object {
        fun admit(value: JsonObject): RelationshipReviewDocument = RelationshipReviewDocumentCodec.decode(value)
    }
}
