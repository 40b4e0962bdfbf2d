/*
 * Converts recovery documents to and from Gson JSON objects. The encoders for activity, drafts,
 * cancellation reviews, cancel bodies and review tokens each build one object through Store.obj,
 * nesting each descriptor's retainedEnvelope under a named key. Only replacement drafts can be
 * decoded back. Their encoder writes exactly the three keys that the decoder demands.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object RecoveryProjectionCodec {
    fun decodeReplacement(value: JsonObject): ReplacementDraftDocument {
        val keys = value.keySet()
        val expected = setOf("original_id", "cancel_id", "intent")
        // The key set must match exactly, so an extra or absent key fails here with
        // IllegalArgumentException before any field is read.
        require(keys == expected) { "Invalid replacement draft document" }
        return ReplacementDraftDocument(
            originalId = ReplicaOperationId(required(value, "original_id").asString),
            cancelId = ReplicaOperationId(required(value, "cancel_id").asString),
            intent = ReplicaDocumentCodec.operation(required(value, "intent")),
        )
    }

    /**
     * Each notice becomes one object in the "activity" array, in list order, and each draft is
     * encoded by replacement so it can later pass decodeReplacement.
     */
    fun activity(value: SyncActivityDocument): JsonObject =
        Store.obj(
            "activity" to JsonArray().apply {
                value.activity.forEach {
                    add(
                        Store.obj(
                            "operation_id" to it.operationId.value,
                            "code" to it.code,
                            "hidden" to it.hidden,
                            "intent" to it.intent.retainedEnvelope,
                        ),
                    )
                }
            },
            "drafts" to JsonArray().apply { value.drafts.forEach { add(replacement(it)) } },
            "waiting_for_update" to value.waitingForUpdate,
        )

    fun replacement(value: ReplacementDraftDocument): JsonObject =
        Store.obj(
            "original_id" to value.originalId.value,
            "cancel_id" to value.cancelId.value,
            "intent" to value.intent.retainedEnvelope,
        )

    /**
     * Dependent ids are flattened to their raw values, keeping their order.
     */
    fun cancellation(value: CancellationReviewDocument): JsonObject =
        Store.obj(
            "original_id" to value.originalId.value,
            "cancel_id" to value.cancelId.value,
            "review_token" to value.reviewToken,
            "dependent_ids" to value.dependentIds.map { it.value },
            "intent" to value.intent.retainedEnvelope,
        )

    fun cancelBody(operationId: ReplicaOperationId): JsonObject =
        Store.obj("operation_id" to operationId.value)

    fun reviewTokenDocument(
        checkpoint: ReplicaCheckpointDocument,
        cancel: ReplicaOperationDescriptor,
    ): JsonObject =
        Store.obj(
            "checkpoint" to checkpoint.retainedEnvelope,
            "cancel" to cancel.retainedEnvelope,
        )

    /**
     * Fails with IllegalStateException when the field is absent; decodeReplacement reaches this
     * only after the key-set check.
     */
    private fun required(value: JsonObject, name: String): JsonElement =
        value.get(name) ?: error("Missing replacement draft field")
}
