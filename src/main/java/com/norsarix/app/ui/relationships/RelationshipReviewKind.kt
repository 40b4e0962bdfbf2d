/*
 * Gives each review kind a fixed dotted string, held in wireName.
 */
package com.norsarix.app.ui.relationships

enum class RelationshipReviewKind(val wireName: String) {
    SetPart("part.set"),
    CreateAssociation("association.create"),
    EditAssociation("association.edit"),
    UnlinkAssociation("association.unlink"),
    CreateItem("item.create"),
    CreateAssociatedItem("item.create-associated"),
}
