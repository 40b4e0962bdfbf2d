/*
 * Works out where existing items may be moved and where a new item of a given kind may be placed.
 * Each public entry point has an InventorySnapshot overload, converted to JSON state through
 * InventorySnapshotCodec, and readInventory then parses that state. Candidates are the root (null)
 * plus the inventory's items, filtered by move or containment rules and ordered by
 * orderedLocations.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object Locations {
    fun moves(snapshot: InventorySnapshot, itemIds: List<String>): MoveOptions = moves(
        InventorySnapshotCodec.inventory(snapshot),
        itemIds,
    )

    fun forDraft(snapshot: InventorySnapshot, kindId: String): List<LocationReviewSummary> = forDraft(
        InventorySnapshotCodec.inventory(snapshot),
        kindId,
    )

    fun forNewItem(snapshot: InventorySnapshot, anchorId: String, kindId: String): RelatedItemLocations = forNewItem(
        InventorySnapshotCodec.inventory(snapshot),
        anchorId,
        kindId,
    )

    fun moves(state: JsonObject, itemIds: List<String>): MoveOptions {
        val inventory = readInventory(state)
        val fileIn = inventory.moveGraph()
        val selection = MoveSelection.read(fileIn, itemIds.map { ItemId(JsonPrimitive(it).id()) })
        val deleted = inventory.catalog.deleted.toSet()
        // Null stands for the inventory root and comes first, followed by every item sorted by its
        // id value.
        val destinations = listOf<ItemId?>(null)
            .plus(inventory.items.keys.sortedBy { id -> id.value })
            .mapNotNull { id ->
                val valid = try {
                    // An Invalid thrown here rejects only this candidate, and any other exception
                    // propagates.
                    selection.destination(
                        fileIn,
                        inventory.catalog.setup.kinds,
                        id,
                        deleted,
                    )
                    true
                } catch (invalid: Invalid) {
                    false
                }
                if (valid) inventory.location(id) else null
            }
        return MoveOptions(
            itemIds = selection.ids.map { id -> id.value },
            source = fileIn.getValue(selection.ids.first()).fileIn.toProjection(),
            items = selection.ids.map { id -> inventory.summary(id) },
            descendantCount = selection.descendantCount,
            destinations = orderedLocations(destinations),
        )
    }

    fun forDraft(state: JsonObject, kindId: String): List<LocationReviewSummary> {
        val inventory = readInventory(state)
        JsonPrimitive(kindId).id()
        return inventory.newDestinations(KindId(kindId))
    }

    private fun Inventory.newDestinations(kindId: KindId): List<LocationReviewSummary> {
        val kinds = catalog.setup.kinds
        // An unknown kind fails with kind_missing before any location is built.
        val kind = kinds[kindId] ?: throw Invalid("kind_missing")
        return orderedLocations(listOf<ItemId?>(null)
            .plus(items.keys)
            .mapNotNull { id ->
                val permitted = if (id == null) kind.root else {
                    kinds.getValue(items.getValue(id).kindId).contains.accepts(kindId)
                }
                if (permitted) location(id) else null
            })
    }

    fun forNewItem(state: JsonObject, anchorId: String, kindId: String): RelatedItemLocations {
        val inventory = readInventory(state)
        JsonPrimitive(anchorId).id()
        JsonPrimitive(kindId).id()
        val anchor = inventory.items[ItemId(anchorId)] ?: throw Invalid("item_missing")
        val destinations = inventory.newDestinations(KindId(kindId))
        // The search starts at the anchor's parent. An anchor filed at the root or needing a
        // location gives null and skips the loop.
        var current = (anchor.fileIn.get() as? Filing.InItem)?.itemId
        var suggested: LocationReviewSummary? = null
        // Climb the parents until one is a permitted destination. For an anchor in B, with B
        // inside A and only A permitted, B is checked first and then A is suggested.
        while (current != null) {
            suggested = destinations.firstOrNull { it.id == current?.value }
            if (suggested != null) break
            current = (inventory.items.getValue(current).fileIn.get() as? Filing.InItem)?.itemId
        }
        // Without a permitted ancestor, fall back to the root entry, or to null when the root is
        // not permitted.
        if (suggested == null) suggested = destinations.firstOrNull { it.id == null }
        return RelatedItemLocations(destinations, suggested)
    }

    /**
     * Maps each filing state to its review counterpart, carrying the raw id string.
     */
    private fun Filing.toProjection(): ReviewedSourceLocation = when (this) {
        Filing.Root -> ReviewedSourceLocation.InventoryRoot
        is Filing.InItem -> ReviewedSourceLocation.InItem(itemId.value)
        is Filing.NeedsLocation -> ReviewedSourceLocation.NeedsLocation(deletedItemId.value)
    }
}
