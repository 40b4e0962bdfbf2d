/*
 * Holds a replacement intent with its original and cancel operation ids, requiring that the intent
 * carries the original id.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

data class ReplacementDraftDocument(
    val originalId: ReplicaOperationId,
    val cancelId: ReplicaOperationId,
    val intent: ReplicaOperationDescriptor,
) {
    init { require(intent.id == originalId) { "Replacement draft identifies another Intent" } }
    fun retainedEnvelope(): JsonObject = RecoveryProjectionCodec.replacement(this)
}
