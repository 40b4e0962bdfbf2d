/*
 * Converts a ClientSignOut to and from a version 1 JSON record. It has the same shape checks as
 * the erasure codec, but it also rejects an Inventory that appears twice.
 */
package com.norsarix.storage

import com.google.gson.JsonElement
import com.norsarix.reconciliation.Wire

internal object ClientSignOutCodec {
    fun decode(person: String, raw: String): ClientSignOut {
        val record = Wire.decode(raw).record("version", "id", "inventories")
        record.currentVersion()
        val inventoryIds = record.field("inventories").asJsonArray.map(JsonElement::id)
        // distinct keeps first occurrences in order, so [a, b, a] becomes [a, b] and the check
        // fails.
        require(inventoryIds.distinct() == inventoryIds) { "Repeated sign-out Inventory" }
        return ClientSignOut(
            id = record.field("id").id(),
            personId = person.identity(),
            inventoryIds = inventoryIds,
        )
    }

    /**
     * Writes version 1 so that decode accepts the output.
     */
    fun encode(plan: ClientSignOut): String = Store.encoded(
        Store.obj(
            "version" to 1,
            "id" to plan.id,
            "inventories" to plan.inventoryIds,
        ),
    )
}
