/*
 * Serializes move and delete requests into JSON objects through Store.obj. Each list of ids
 * becomes a JSON array in its original order.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.DeleteRequest
import com.norsarix.reconciliation.MoveRequest

object ItemActionRequestCodec {
    private const val ITEM_IDS = "item_ids"
    private const val DESTINATION = "destination"
    private const val ITEM_ID = "item_id"
    private const val TARGET_IDS = "target_ids"

    fun move(value: MoveRequest): JsonObject {
        val targets = JsonArray().apply { value.itemIds.forEach(::add) }
        // A missing destination is written as an explicit JSON null, so the key is never omitted.
        val destination = value.destinationId?.let(::JsonPrimitive) ?: JsonNull.INSTANCE
        return Store.obj(ITEM_IDS to targets, DESTINATION to destination)
    }

    fun delete(value: DeleteRequest): JsonObject =
        Store.obj(
            ITEM_ID to JsonPrimitive(value.itemId),
            TARGET_IDS to JsonArray().apply { value.targetIds.forEach(::add) },
        )
}
