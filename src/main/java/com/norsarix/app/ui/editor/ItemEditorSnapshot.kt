/*
 * Holds an item's editor fields, owner choices and detail rows, and throws
 * IllegalArgumentException on construction when its consistency checks fail.
 */
package com.norsarix.app.ui.editor

data class ItemEditorSnapshot(
    val itemId: String,
    val name: String,
    val description: String,
    val ownerId: String,
    val owners: List<ItemEditorOwner>,
    val kindLabel: String,
    val rows: List<ItemEditorRow>,
) {
    init {
        require(itemId.isEntityId()) { "Invalid editor Item identity" }
        require(owners.map { it.id }.toSet().size == owners.size) { "Repeated editor Owner" }
        // An empty owners list always fails here, since ownerId must match some owner.
        require(owners.any { it.id == ownerId }) { "Editor Item has an unavailable Owner" }
        require(rows.map { it.key }.toSet().size == rows.size) { "Repeated editor Detail row" }
    }
}
