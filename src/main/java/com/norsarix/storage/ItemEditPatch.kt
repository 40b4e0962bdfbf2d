/*
 * A partial Item edit in which null means unchanged; construction throws IllegalArgumentException
 * unless at least one field is set.
 */
package com.norsarix.storage

data class ItemEditPatch(
    val name: String? = null,
    val description: String? = null,
    val ownerId: String? = null,
) {
    init {
        require(name != null || description != null || ownerId != null) {
            "An Item edit must change at least one field."
        }
    }
}
