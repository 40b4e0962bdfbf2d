/*
 * Converts local discard records to and from a JSON string and builds the JSON document a discard
 * fingerprint is taken from. decode parses the text with Wire.decode and requires exact key sets
 * on both the record and its nested target. encode writes that same shape through Store.obj and
 * Store.encoded, so its output can be decoded again. fingerprintDocument collects the checkpoint,
 * drafts, private work and photo roots into one object.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.Wire

object LocalDiscardCodec {
    fun decode(raw: String): LocalDiscardRecord {
        val value = Wire.decode(raw).asJsonObject
        // The key set must match exactly, so a record with an extra or missing field fails here
        // with IllegalArgumentException before any field is read.
        require(value.keySet() == setOf(TARGET, FINGERPRINT, CONFIRMATION_IDS, COMPLETE))
        return LocalDiscardRecord(
            target = decodeTarget(value.required(TARGET)),
            fingerprint = value.required(FINGERPRINT).asString,
            confirmationIds = value.required(CONFIRMATION_IDS).asJsonArray.map { it.asString },
            complete = value.required(COMPLETE).asBoolean,
        )
    }

    fun encode(value: LocalDiscardRecord): String = Store.encoded(Store.obj(
        TARGET to encodeTarget(value.target),
        FINGERPRINT to value.fingerprint,
        CONFIRMATION_IDS to value.confirmationIds,
        COMPLETE to value.complete,
    ))

    /**
     * requireNotNull on each draft id makes a draft without an id throw, and only each draft's
     * retainedEnvelope goes into the document.
     */
    fun fingerprintDocument(
        checkpoint: JsonObject,
        drafts: List<ReplicaOperationDescriptor>,
        privateWork: Map<String, String>,
        photoRoots: List<List<String>>,
    ): JsonObject = Store.obj(
        "checkpoint" to checkpoint,
        // Drafts are ordered by operation id so the fingerprint does not depend on list order.
        "drafts" to JsonArray().also { values -> drafts.sortedBy { requireNotNull(it.id).value }.forEach { values.add(it.retainedEnvelope) } },
        "private_work" to privateWork,
        "photo_roots" to photoRoots,
    )

    /**
     * A missing key raises IllegalStateException through error, unlike the require checks, which
     * raise IllegalArgumentException.
     */
    private fun JsonObject.required(name: String): JsonElement =
        this[name] ?: error("Missing local discard field")

    private fun decodeTarget(element: JsonElement): LocalDiscardTarget {
        require(element.isJsonObject) { "Local discard target must be an object" }
        val value = element.asJsonObject
        require(value.keySet() == TARGET_FIELDS) { "Invalid local discard target fields" }
        // Only JSON string primitives pass, so a number or boolean in an identity field is
        // rejected instead of being converted by asString.
        fun string(name: String): String { val item = value.required(name); require(item.isJsonPrimitive && item.asJsonPrimitive.isString) { "Invalid local discard identity" }; return item.asString }
        val attemptId = string(ATTEMPT_ID)
        val localPersonId = string(LOCAL_PERSON_ID)
        val inventoryId = string(INVENTORY_ID)
        val cloudPersonId = string(CLOUD_PERSON_ID)
        val inventories = value.required(CLOUD_INVENTORIES)
        require(inventories.isJsonArray) { "Cloud Inventories must be a list" }
        // Every entry must be a string, and an empty list is accepted.
        val cloudInventories = inventories.asJsonArray.map { value -> require(value.isJsonPrimitive && value.asJsonPrimitive.isString) { "Invalid cloud Inventory identity" }; value.asString }
        val emptyOnly = value.required(EMPTY_ONLY)
        // The isBoolean check rejects a string such as "true" instead of converting it.
        require(emptyOnly.isJsonPrimitive && emptyOnly.asJsonPrimitive.isBoolean) { "Invalid empty-only choice" }
        return LocalDiscardTarget(
            attemptId = attemptId,
            localPersonId = localPersonId,
            inventoryId = inventoryId,
            cloudPersonId = cloudPersonId,
            cloudInventories = cloudInventories,
            emptyOnly = emptyOnly.asBoolean,
        )
    }
    /**
     * Writes exactly the six keys in TARGET_FIELDS, so decodeTarget accepts the result.
     */
    private fun encodeTarget(value: LocalDiscardTarget): JsonObject = Store.obj(
        ATTEMPT_ID to value.attemptId, LOCAL_PERSON_ID to value.localPersonId, INVENTORY_ID to value.inventoryId,
        CLOUD_PERSON_ID to value.cloudPersonId, CLOUD_INVENTORIES to value.cloudInventories, EMPTY_ONLY to value.emptyOnly,
    )
    private const val TARGET = "target"
    private const val FINGERPRINT = "fingerprint"
    private const val CONFIRMATION_IDS = "confirmation_ids"
    private const val COMPLETE = "complete"
    private const val ATTEMPT_ID = "attempt_id"
    private const val LOCAL_PERSON_ID = "local_person_id"
    private const val INVENTORY_ID = "inventory_id"
    private const val CLOUD_PERSON_ID = "cloud_person_id"
    private const val CLOUD_INVENTORIES = "cloud_inventories"
    private const val EMPTY_ONLY = "empty_only"
    /**
     * Must name the same keys that encodeTarget writes, or decode rejects targets produced by
     * encode.
     */
    private val TARGET_FIELDS = setOf(ATTEMPT_ID, LOCAL_PERSON_ID, INVENTORY_ID, CLOUD_PERSON_ID, CLOUD_INVENTORIES, EMPTY_ONLY)
}
