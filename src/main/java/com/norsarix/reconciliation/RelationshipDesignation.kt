/*
 * Pairs an optional relationship role with the Item that holds it; the check requires both to be
 * set or both null.
 */
package com.norsarix.reconciliation

data class RelationshipDesignation(
    val role: RelationshipRole?,
    val itemId: String?,
) {
    init {
        require((role == null) == (itemId == null)) { "Association role is incomplete" }
    }
}
