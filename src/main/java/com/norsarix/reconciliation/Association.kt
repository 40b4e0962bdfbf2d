/*
 * Links two distinct items, with an optional role whose item must be one of the two ends.
 */
package com.norsarix.reconciliation

data class Association(val first: ItemId, val second: ItemId, val role: FieldRead<AssociationRole?>) {

    fun touches(deleted: Set<ItemId>): Boolean =
        first in deleted || second in deleted

    fun validate(items: Set<ItemId>, pairs: MutableSet<List<ItemId>>) {
        requireWire(first != second && first in items && second in items, "association_endpoints")
        // Ends are sorted, so a-b and b-a count as the same reused pair.
        requireWire(pairs.add(listOf(first, second).sortedBy { it.value }), "association_pair_reused")
        role.get()?.let {
            requireWire(it.itemId == first || it.itemId == second, "association_role")
        }
    }

}
