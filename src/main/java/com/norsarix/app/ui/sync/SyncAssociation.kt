/*
 * Pairs exactly two endpoint ids with a role designation and derives readiness from both; edits
 * return new copies rather than changing this one.
 */
package com.norsarix.app.ui.sync

data class SyncAssociation(
    val ends: List<String>,
    val designation: SyncAssociationDesignation,
) {
    init {
        require(ends.size == 2) { "An association needs exactly two endpoints" }
    }

    /**
     * Duplicate ends such as [a, a] collapse to one set entry, so they are never ready.
     */
    val ready: Boolean get() = ends.toSet().size == 2 && designation.isValidFor(ends)

    fun replaceEnd(index: Int, itemId: String): SyncAssociation {
        require(index in ends.indices) { "Association endpoint is unavailable" }
        val previous = ends[index]
        val updated = ends.toMutableList().also { it[index] = itemId }
        // A designation pointing at the replaced endpoint no longer names a valid Item.
        val role = if (designation.itemId == previous) designation.copy(itemId = null) else designation
        return copy(ends = updated, designation = role)
    }
}
