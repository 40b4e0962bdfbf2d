/*
 * Holds the review record for cancelling an Intent and builds its retained JSON envelope through
 * the recovery projection codec.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

data class CancellationReviewDocument(
    val originalId: ReplicaOperationId,
    val cancelId: ReplicaOperationId,
    val reviewToken: String,
    val dependentIds: List<ReplicaOperationId>,
    val intent: ReplicaOperationDescriptor,
) {
    init {
        // Construction fails unless the descriptor's id equals originalId.
        require(intent.id == originalId) { "Cancellation review identifies another Intent" }
    }

    fun retainedEnvelope(): JsonObject = RecoveryProjectionCodec.cancellation(this)
}
