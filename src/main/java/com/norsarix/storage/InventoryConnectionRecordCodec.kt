/*
 * Converts an InventoryConnectionRecord to and from a JSON object with a fixed key set and format
 * number 1. encode always writes the tracking owner key, as JSON null when absent, but writes the
 * completion marker only when true. decode first rejects unknown or missing keys and any other
 * format, then reads each field through the private helpers, which throw IllegalArgumentException
 * on a wrong JSON type.
 */
package com.norsarix.storage

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object InventoryConnectionRecordCodec {
    private const val FORMAT = "format"
    private const val LOCAL_PERSON_ID = "local_person_id"
    private const val PERSON_ID = "person_id"
    private const val TRACKING_OWNER_ID = "tracking_owner_id"
    private const val CHECKPOINT = "checkpoint"
    private const val COMPLETE = "complete"
    /**
     * Every key decode accepts; all except COMPLETE must be present.
     */
    private val fields = setOf(
        FORMAT, LOCAL_PERSON_ID, PERSON_ID, TRACKING_OWNER_ID, CHECKPOINT, COMPLETE,
    )

    fun encode(value: InventoryConnectionRecord): JsonObject = JsonObject().apply {
        addProperty(FORMAT, 1)
        addProperty(LOCAL_PERSON_ID, value.localPersonId.value)
        addProperty(PERSON_ID, value.cloudPersonId.value)
        // Written even when absent, because decode treats this key as required.
        value.trackingOwnerId?.let { addProperty(TRACKING_OWNER_ID, it.value) }
            ?: add(TRACKING_OWNER_ID, JsonNull.INSTANCE)
        // The copy keeps later changes to the record's envelope out of the encoded object.
        add(CHECKPOINT, value.checkpoint.retainedEnvelope.deepCopy())
        if (value.complete) addProperty(COMPLETE, true)
    }

    fun decode(value: JsonObject): InventoryConnectionRecord {
        val keys = value.keySet()
        val required = fields - COMPLETE
        // For example, an object with an extra "note" key fails, while one lacking only "complete"
        // passes.
        require(keys.all { it in fields } && value.keySet().containsAll(required)) {
            "Unsupported Inventory connection record."
        }
        // A string "1" or a missing value makes number return null, so this fails.
        require(number(value.get(FORMAT)) == 1L) { "Unsupported Inventory connection format." }
        val checkpoint = ReplicaDocumentCodec.checkpoint(
            objectValue(value.get(CHECKPOINT), "Inventory connection has no checkpoint"),
        )
        return InventoryConnectionRecord(
            localPersonId = ReplicaPersonId(text(value.get(LOCAL_PERSON_ID), "Invalid local Person identity")),
            cloudPersonId = ReplicaPersonId(text(value.get(PERSON_ID), "Invalid cloud Person identity")),
            trackingOwnerId = value.get(TRACKING_OWNER_ID)?.takeIf { !it.isJsonNull }?.let {
                ReplicaOwnerId(text(it, "Invalid tracking Owner identity"))
            },
            checkpoint = checkpoint,
            complete = value.get(COMPLETE)?.let {
                // A string such as "true" is rejected; an absent marker reads as false.
                require(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) {
                    "Inventory connection completion marker is not Boolean"
                }
                it.asBoolean
            } ?: false,
        )
    }

    private fun text(element: JsonElement?, message: String): String =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.asString ?: throw IllegalArgumentException(message)

    private fun number(element: JsonElement?): Long? =
        (element as? JsonPrimitive)?.takeIf { it.isNumber }?.asLong

    private fun objectValue(element: JsonElement?, message: String): JsonObject =
        (element as? JsonObject) ?: throw IllegalArgumentException(message)
}
