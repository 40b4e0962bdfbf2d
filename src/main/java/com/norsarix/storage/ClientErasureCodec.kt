/*
 * Converts a ClientErasure to and from a version 1 JSON record. The decoder rejects any record
 * whose keys differ from version, id and inventories, and requires every id to be 32 lowercase hex
 * characters.
 */
package com.norsarix.storage

import com.google.gson.JsonElement
import com.norsarix.reconciliation.Wire

internal object ClientErasureCodec {
    fun decode(person: String, raw: String): ClientErasure {
        val record = Wire.decode(raw).record("version", "id", "inventories")
        record.currentVersion()
        return ClientErasure(
            id = record.field("id").id(),
            personId = person.identity(),
            inventoryIds = record.field("inventories").asJsonArray.map(JsonElement::id),
        )
    }

    fun encode(plan: ClientErasure): String = Store.encoded(
        Store.obj(
            "version" to 1,
            "id" to plan.id,
            "inventories" to plan.inventoryIds,
        ),
    )
}
