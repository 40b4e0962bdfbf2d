/*
 * Holds a retained Add item's id, field values and photos; the name, description, kind, owner and
 * filing getters read straight through to fields.
 */
package com.norsarix.app.ai

data class RetainedAddItem(
    val id: String,
    val fields: AddItemFields,
    val photos: List<RetainedPhoto>,
) {
    val name: String get() = fields.name
    val description: String get() = fields.description
    val kindId: String get() = fields.kindId
    val ownerId: String get() = fields.ownerId
    val fileIn: String? get() = fields.fileIn
}
