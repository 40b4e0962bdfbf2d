/*
 * Turns raw replica response bodies into typed records and rejects any body with the wrong shape
 * by throwing InvalidReplicaResponse. Each byte-based method first runs the body through decoded,
 * which turns any parse exception into InvalidReplicaResponse. It then checks types with
 * objectOrNull and textOrNull before building ids. The complete case of connection reuses
 * snapshot(JsonObject), so both paths share one validation. failure is the exception: it never
 * throws and falls back to Other.
 */
package com.norsarix.sync

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaDocumentCodec
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaSnapshotDocument
import com.norsarix.storage.SyncExchangeDocument

internal object ReplicaHttpCodec {
    /**
     * The body must be a JSON array. Each element must be an object with a valid string id and a
     * storage value of exactly "cloud". One bad row rejects the whole catalog, and an empty array
     * gives an empty list.
     */
    fun catalog(bytes: ByteArray): List<CloudInventoryRecord> = decoded(bytes).let { value ->
        val rows = value.takeIf(JsonElement::isJsonArray)?.asJsonArray ?: throw InvalidReplicaResponse()
        val records = rows.map { row ->
            val object_ = row.objectOrNull() ?: throw InvalidReplicaResponse()
            val id = requiredInventoryId(object_.get(ID))
            if (object_.get(STORAGE).textOrNull() != CLOUD) throw InvalidReplicaResponse()
            CloudInventoryRecord(id = id)
        }
        // Every inventory id may appear only once in the catalog.
        if (records.map { it.id }.toSet().size != records.size) {
            throw InvalidReplicaResponse()
        }
        records
    }

    /**
     * A non-object body, a missing inventory_id or an id the constructor rejects all end in the
     * same throw.
     */
    fun createdInventory(bytes: ByteArray): CreatedInventoryRecord = decoded(bytes)
        .objectOrNull()
        ?.let { object_ -> requiredInventoryId(object_.get(INVENTORY_ID)) }
        ?.let { id ->
            CreatedInventoryRecord(id)
        }
        ?: throw InvalidReplicaResponse()

    /**
     * This passes ReplicaDocumentCodec.exchange straight through and wraps none of its exceptions,
     * unlike snapshot(JsonObject).
     */
    fun exchange(row: JsonObject): SyncExchangeDocument = ReplicaDocumentCodec.exchange(row)

    fun snapshot(bytes: ByteArray): ReplicaSnapshotDocument {
        val object_ = decoded(bytes).objectOrNull() ?: throw InvalidReplicaResponse()
        return snapshot(object_)
    }

    /**
     * Any codec exception becomes InvalidReplicaResponse, so callers handle one failure type, but
     * the original cause is not kept.
     */
    fun snapshot(row: JsonObject): ReplicaSnapshotDocument = try {
        ReplicaDocumentCodec.snapshot(row)
    } catch (e: Exception) {
        throw InvalidReplicaResponse()
    }

    /**
     * This branches on the status string. Pending needs a missing_blobs array of distinct blob
     * ids, and an empty array is accepted. Complete needs a snapshot object. A missing or unknown
     * status throws.
     */
    fun connection(bytes: ByteArray): ConnectionAdmission {
        val object_ = decoded(bytes).objectOrNull() ?: throw InvalidReplicaResponse()
        return when (object_.get(STATUS).textOrNull()) {
            PENDING -> ConnectionAdmission.Pending(
                object_
                    .get(MISSING_BLOBS)
                    ?.takeIf(JsonElement::isJsonArray)
                    ?.asJsonArray
                    ?.map { requiredBlobId(it) }
                    ?.also { if (it.toSet().size != it.size) throw InvalidReplicaResponse() }
                    ?: throw InvalidReplicaResponse(),
            )
            COMPLETE -> ConnectionAdmission.Complete(
                snapshot(
                    object_.get(SNAPSHOT).objectOrNull() ?: throw InvalidReplicaResponse(),
                ),
            )
            else -> throw InvalidReplicaResponse()
        }
    }

    /**
     * runCatching also catches the InvalidReplicaResponse from decoded, so an unreadable body, a
     * non-object or a missing code all map to Other.
     */
    fun failure(bytes: ByteArray): ReplicaFailure = runCatching {
        when (decoded(bytes).objectOrNull()?.get(CODE).textOrNull()) {
            PERSON_DELETED -> ReplicaFailure.PersonDeleted
            IDENTITY_CONFLICT, IDENTITY_UNBOUND -> ReplicaFailure.IdentityChanged
            else -> ReplicaFailure.Other
        }
    }.getOrDefault(ReplicaFailure.Other)

    private fun decoded(bytes: ByteArray): JsonElement = try {
        Wire.decode(bytes)
    } catch (e: Exception) {
        throw InvalidReplicaResponse()
    }

    /**
     * The receiver is nullable because JsonObject.get returns null for an absent field, so a
     * missing field is rejected the same way as a wrong type.
     */
    private fun JsonElement?.objectOrNull(): JsonObject? = this?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    /**
     * If the id constructor throws, runCatching turns that into null, and the caller then gets
     * InvalidReplicaResponse.
     */
    private fun requiredInventoryId(value: JsonElement?): ReplicaInventoryId = value.textOrNull()
        ?.let { runCatching { ReplicaInventoryId(it) }.getOrNull() }
        ?: throw InvalidReplicaResponse()

    private fun requiredBlobId(value: JsonElement?): ReplicaBlobId = value.textOrNull()
        ?.let { runCatching { ReplicaBlobId(it) }.getOrNull() }
        ?: throw InvalidReplicaResponse()

    /**
     * Only JSON strings are accepted; numbers and booleans give null even though Gson could render
     * them as text.
     */
    private fun JsonElement?.textOrNull(): String? = this?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive
        ?.takeIf(JsonPrimitive::isString)
        ?.asString

    private fun JsonElement?.integralOrNull(): Long? = this?.takeIf(JsonElement::isJsonPrimitive)?.asJsonPrimitive
        ?.takeIf(JsonPrimitive::isNumber)
        ?.asString
        ?.toLongOrNull()

    private const val ID = "id"
    private const val INVENTORY_ID = "inventory_id"
    private const val CLOUD = "cloud"
    private const val PENDING = "pending"
    private const val COMPLETE = "complete"
    private const val PERSON_DELETED = "person_deleted"
    private const val IDENTITY_CONFLICT = "identity_conflict"
    private const val IDENTITY_UNBOUND = "identity_unbound"
    private const val MISSING_BLOBS = "missing_blobs"
    private const val SNAPSHOT = "snapshot"
    private const val STORAGE = "storage"
    private const val STATUS = "status"
    private const val CODE = "code"
}
