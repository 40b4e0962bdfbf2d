/*
 * Converts correction review documents to and from JSON. Decoding checks the key set strictly and
 * reads the kind before the body, because the body decoder needs it. Nested parts are passed to
 * other codecs. Encoding writes the same keys and adds the replacement only when there is one, so
 * its output passes the same check.
 */
package com.norsarix.storage

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.Wire

internal object CorrectionReviewCodec {
    /**
     * A top level that is not a JSON object fails at asJsonObject before any key check.
     */
    fun decode(raw: String): CorrectionReviewDocument = decode(Wire.decode(raw).asJsonObject)

    fun decode(value: JsonObject): CorrectionReviewDocument {
        val required = setOf(INVENTORY_ID, ACTION_ID, KIND, BODY, CHECKPOINT_TOKEN, BEFORE, AFTER, ATTEMPTED)
        // All required fields must be present; only the optional replacement may be added.
        if (!value.keySet().all { it in required || it == REPLACEMENT } || !value.keySet().containsAll(required)) {
            throw IllegalArgumentException("Invalid correction review document")
        }
        // An unknown kind throws here, before the body is decoded with it.
        val kind = CorrectionOperationKind.fromWire(value.required(KIND).asString)
        return CorrectionReviewDocument(
            ReplicaInventoryId(value.required(INVENTORY_ID).asString), ReplicaOperationId(value.required(ACTION_ID).asString), kind,
            CorrectionDraftCodec.decodeBody(value.required(BODY).asJsonObject, kind), value.required(CHECKPOINT_TOKEN).asString,
            InventoryReader.read(value.required(BEFORE).asJsonObject), InventoryReader.read(value.required(AFTER).asJsonObject),
            value.required(ATTEMPTED).asBoolean, value.get(REPLACEMENT)?.asJsonObject?.let(RecoveryProjectionCodec::decodeReplacement),
        )
    }

    /**
     * The eight required keys are always written; replacement is added afterwards only when
     * non-null, so a null one is left out rather than written.
     */
    fun document(value: CorrectionReviewDocument): JsonObject = Store.obj(
        INVENTORY_ID to value.inventoryId.value,
        ACTION_ID to value.actionId.value,
        KIND to value.kind.wireName,
        BODY to value.body.retainedEnvelope(),
        CHECKPOINT_TOKEN to value.checkpointToken,
        BEFORE to value.before.retainedEnvelope,
        AFTER to value.after.retainedEnvelope,
        ATTEMPTED to value.attempted,
    ).also { restored -> value.replacement?.let { restored.add(REPLACEMENT, it.retainedEnvelope()) } }

    private fun JsonObject.required(name: String): JsonElement = get(name) ?: throw IllegalStateException("Missing correction review field")

    private const val INVENTORY_ID = "inventory_id"
    private const val ACTION_ID = "action_id"
    private const val KIND = "kind"
    private const val BODY = "body"
    private const val CHECKPOINT_TOKEN = "checkpoint_token"
    private const val BEFORE = "before"
    private const val AFTER = "after"
    private const val ATTEMPTED = "attempted"
    private const val REPLACEMENT = "replacement"
}
