/*
 * Joins exactly two distinct Items; the designation's itemId, when set, must name one of the ends.
 */
package com.norsarix.reconciliation

data class RelationshipAssociation(
    val ends: List<String>,
    val designation: RelationshipDesignation,
) {
    init {
        require(ends.size == 2 && ends.toSet().size == 2) { "An association must join two distinct Items" }
        require(designation.itemId == null || designation.itemId in ends) { "The association role must describe one endpoint" }
    }
}
