/*
 * Builds the starting state of a new Inventory from a NewInventoryDocument. snapshot gives it
 * exactly one owner, who is also the default, and leaves items, deletions, associations and the
 * retained envelope empty. basis serializes that same snapshot, so the stored JSON and the
 * returned snapshot agree.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.InventorySnapshotCodec
import com.norsarix.reconciliation.SnapshotOwner

object InventoryCreationCodec {
    fun basis(value: NewInventoryDocument): JsonObject =
        InventorySnapshotCodec.inventory(snapshot(value))

    fun snapshot(value: NewInventoryDocument): InventorySnapshot =
        InventorySnapshot(
            id = value.id,
            name = value.name,
            setup = value.setup,
            owners = mapOf(
                value.ownerId to SnapshotOwner(
                    id = value.ownerId,
                    name = value.ownerName,
                    personId = value.ownerPersonId,
                    isDefault = true,
                ),
            ),
            defaultOwnerId = value.ownerId,
            items = emptyMap(),
            deletedItemIds = emptyList(),
            associations = emptyMap(),
            retainedEnvelope = JsonObject(),
        )
}
