/*
 * Holds one correction Association and checks at construction that its ends, role and role Item
 * fit together, throwing IllegalArgumentException otherwise.
 */
package com.norsarix.app.ui.correction

/** Correction Association between two distinct Items, with an optional role held by one end. */
data class CorrectionAssociation(
    val ends: List<String>,
    val role: String?,
    val roleItemId: String?,
) {
    init {
        // Duplicate ends such as ["a", "a"] collapse to a one-element set and are rejected.
        require(ends.size == 2 && ends.toSet().size == 2) {
            "A correction Association must join two distinct Items"
        }
        // Role and roleItemId must both be set or both be null.
        require((role == null) == (roleItemId == null)) {
            "Association role is incomplete"
        }
        require(role == null || role in setOf("accessory", "spare")) {
            "Association role is unavailable"
        }
        require(roleItemId == null || roleItemId in ends) {
            "Association role Item must be one of its ends"
        }
    }
}
