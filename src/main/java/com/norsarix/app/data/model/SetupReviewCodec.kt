/*
 * Maps SetupReview to and from two forms: the storage SetupReviewDocument and a strict JSON record
 * of kind setup.configure. The JSON decoder throws IllegalArgumentException from require when the
 * key set, kind, body copies, field types or action id differ from what encode writes.
 */
package com.norsarix.app.data.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.toWire
import com.norsarix.storage.ReplicaOperationId
import com.norsarix.storage.SetupReviewDocument
import com.norsarix.storage.Store

internal object SetupReviewCodec {
    /**
     * Copies the fields across and unwraps the ReplicaOperationId to a plain string; this path
     * runs no checks.
     */
    fun decode(value: SetupReviewDocument): SetupReview = SetupReview(
        value.actionId.value,
        value.checkpointToken,
        value.requiresRepair,
        value.code,
        value.before,
        value.after,
    )

    /**
     * Inverse of the document decode: it wraps actionId in ReplicaOperationId.
     */
    fun storage(value: SetupReview): SetupReviewDocument = SetupReviewDocument(
        ReplicaOperationId(value.actionId),
        value.checkpointToken,
        value.requiresRepair,
        value.code,
        value.before,
        value.after,
    )

    fun decode(value: JsonElement): SetupReview {
        val record = value.asJsonObject
        // The key set must match exactly, so one missing or extra key fails; this list and encode
        // must change together.
        require(
            record.keySet() == setOf(
                "action_id",
                "kind",
                "body",
                "checkpoint_token",
                "requires_repair",
                "code",
                "before",
                "after",
            ),
        )
        require(text(record["kind"]) == "setup.configure")
        val body = record.getAsJsonObject("body")
        // encode writes each setup twice, so the top-level before and after must equal the body's
        // expected_setup and setup as JSON elements.
        require(
            body.keySet() == setOf("expected_setup", "setup") &&
                record["before"] == body["expected_setup"] &&
                record["after"] == body["setup"],
        )
        val requires = record["requires_repair"]
        require(requires.isJsonPrimitive && requires.asJsonPrimitive.isBoolean)
        val action = text(record["action_id"])
        // Only 32 lowercase hex characters pass; uppercase letters or dashes fail.
        require(action.matches(Regex("[0-9a-f]{32}")))
        return SetupReview(
            actionId = action,
            checkpointToken = text(record["checkpoint_token"]),
            requiresRepair = requires.asBoolean,
            code = if (record["code"].isJsonNull) null else text(record["code"]),
            before = Setups.readSetup(record.getAsJsonObject("before")),
            after = Setups.readSetup(record.getAsJsonObject("after")),
        )
    }

    /**
     * Writes before and after both at the top level and inside body, which is the layout that
     * decode's equality check requires.
     */
    fun encode(review: SetupReview): JsonObject = Store.obj(
        "action_id" to review.actionId,
        "kind" to "setup.configure",
        "body" to Store.obj(
            "expected_setup" to review.before.toWire(),
            "setup" to review.after.toWire(),
        ),
        "checkpoint_token" to review.checkpointToken,
        "requires_repair" to review.requiresRepair,
        "code" to review.code,
        "before" to review.before.toWire(),
        "after" to review.after.toWire(),
    )

    /**
     * Accepts only JSON string primitives; numbers, booleans and JSON null throw instead of being
     * converted.
     */
    private fun text(value: JsonElement): String {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString)
        return value.asString
    }
}
