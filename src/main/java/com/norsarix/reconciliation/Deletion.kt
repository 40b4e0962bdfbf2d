/*
 * Computes what deleting one item would remove. It reads the inventory, gathers the tapped item's
 * containment subtree as the targets, then counts part-of links and associations touching any
 * target and collects the outside items they reach. Ids are sorted, so the same state gives the
 * same impact.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import kotlin.collections.ArrayDeque

/**
 * Deterministic delete impact computation.
 */
object Deletion {

    /**
     * The impact of deleting the item selected by the user plus its
     * containment subtree.
     */
    fun review(snapshot: InventorySnapshot, itemId: String): DeleteImpact =
        review(InventorySnapshotCodec.inventory(snapshot), itemId)

    fun review(state: JsonObject, itemId: String): DeleteImpact {
        val inventory = readInventory(state)
        id(JsonPrimitive(itemId))
        val tappedId = ItemId(itemId)
        requireWire(tappedId in inventory.items, "item_missing")
        val children = MoveSelection.children(inventory.moveGraph())

        // Containment closure from the tapped item: all descendants, each once.
        val targets = mutableSetOf<ItemId>()
        val frontier = ArrayDeque<ItemId>().apply { add(tappedId) }
        while (frontier.isNotEmpty()) {
            val current = frontier.removeLast()
            // Set.add returns false for an id already seen, so a shared child or cycle is expanded
            // once and the loop ends; A→B, B→A gives targets {A, B}.
            if (targets.add(current)) frontier.addAll(children[current].orEmpty())
        }

        // Survivors: non-target items linked to a target by part-of or association.
        val survivorIds = mutableSetOf<ItemId>()
        var partLinks = 0
        for ((child, parent) in inventory.items) {
            val parentId = parent.partOf ?: continue
            // A part-of link counts if either end is a target; both ends are collected here, and
            // the targets among them are dropped later.
            if (child in targets || parentId in targets) {
                partLinks += 1
                survivorIds += child; survivorIds += parentId
            }
        }
        var goesWith = 0
        for (association in inventory.associations.values) {
            if (association.touches(targets)) {
                goesWith += 1
                survivorIds += association.first; survivorIds += association.second
            }
        }
        // Leaves only outside items, so target A with a part-of link to B gives survivors {B}.
        survivorIds -= targets

        fun summaries(ids: Set<ItemId>): List<ItemReviewSummary> =
            ids.sortedBy { it.value }.map { inventory.summary(it) }

        val ordered = targets.map { it.value }.sorted()
        return DeleteImpact(
            itemId = itemId,
            targetIds = ordered,
            items = summaries(targets),
            itemCount = targets.size,
            descendantCount = targets.size - 1,
            photoCount = targets.sumOf { inventory.items.getValue(it).photos.size },
            partLinkCount = partLinks,
            goesWithCount = goesWith,
            survivors = summaries(survivorIds),
        )
    }
}
