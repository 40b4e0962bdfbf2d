/*
 * Validates a group of sibling items chosen to be moved together, then checks one destination for
 * them. read confirms the ids are distinct, present and share one filing, gathers their kinds and
 * walks the children map to collect every descendant. destination then rejects deleted or missing
 * targets, targets inside that subtree, and kinds the target's kind does not accept, or that are
 * not root kinds when the destination is null.
 */
package com.norsarix.reconciliation

internal class MoveSelection private constructor(val ids: List<ItemId>, private val affected: Set<ItemId>, private val kinds: Set<KindId>) {
    /**
     * affected holds the selected ids plus their descendants, so two selected items with three
     * descendants give 5 - 2 = 3.
     */
    val descendantCount: Int get() = affected.size - ids.size
    fun destination(items: Map<ItemId, MoveItem>, setupKinds: Map<KindId, Kind>, destination: ItemId?, deleted: Set<ItemId>) {
        if (destination == null) requireWire(kinds.all { setupKinds.getValue(it).root }, "root_kind_forbidden")
        else {
            requireWire(destination !in deleted, "destination_deleted")
            val parent = items[destination] ?: throw Invalid("relation_target_missing")
            // A destination inside the affected subtree would make an item its own ancestor.
            requireWire(destination !in affected, "relation_cycle")
            val allowed = setupKinds.getValue(parent.kindId ?: throw Invalid("input_shape")).contains
            requireWire(kinds.all { allowed.accepts(it) }, "parent_kind_forbidden")
        }
    }
    companion object {
        fun children(items: Map<ItemId, MoveItem>): Map<ItemId, List<ItemId>> {
            val map = linkedMapOf<ItemId, MutableList<ItemId>>()
            for ((id, item) in items) (item.fileIn as? Filing.InItem)?.itemId?.let { map.getOrPut(it) { mutableListOf() }.add(id) }
            return map
        }
        fun read(items: Map<ItemId, MoveItem>, ids: List<ItemId>, children: Map<ItemId, List<ItemId>> = children(items)): MoveSelection {
            requireWire(ids.isNotEmpty() && ids.size == ids.toSet().size, "invalid_selection")
            requireWire(ids.all { it in items }, "item_missing")
            requireWire(ids.all { items.getValue(it).fileIn == items.getValue(ids.first()).fileIn }, "selection_not_siblings")
            val kinds = ids.map { items.getValue(it).kindId ?: throw Invalid("input_shape") }.toSet()
            // The selected items together with all of their descendants
            val affected = linkedSetOf<ItemId>()
            val pending = ArrayDeque(ids)
            while (pending.isNotEmpty()) {
                val current = pending.removeLast()
                // add is false for ids already seen, so each item is expanded at most once.
                if (affected.add(current)) pending += children[current].orEmpty()
            }
            return MoveSelection(ids.sortedBy { it.value }, affected, kinds)
        }
    }
}
