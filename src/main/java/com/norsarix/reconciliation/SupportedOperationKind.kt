/*
 * Lists the supported operation kinds, each tied to one wire name string, and maps a received name
 * back to its kind.
 */
package com.norsarix.reconciliation

enum class SupportedOperationKind(val wireName: String) {
    CorrectItem("item.correct"), CreateItem("item.create"), CreateAssociatedItem("item.create-associated"),
    EditItem("item.edit"), MoveItems("items.move"), SetPart("part.set"),
    CreateAssociation("association.create"), EditAssociation("association.edit"), UnlinkAssociation("association.unlink"),
    DeleteItem("item.delete"), CancelAction("action.cancel"), RenameInventory("inventory.rename"),
    CreateOwner("owner.create"), RenameOwner("owner.rename"), LinkOwner("owner.link"), DefaultOwner("owner.default"), DeleteOwner("owner.delete"),
    PromoteDetail("detail.promote"), RetireDetail("detail.retire"), RenameDetailChoice("detail.choice.rename"), RetireDetailChoice("detail.choice.retire"),
    ConfigureSetup("setup.configure"), ReplaceSetup("setup.replace");

    /**
     * Matching is exact and case-sensitive: "items.move" gives MoveItems, while "Items.Move" or an
     * unknown name gives null, and singleOrNull would also give null if two entries shared a name.
     */
    companion object { fun fromWire(value: String): SupportedOperationKind? = entries.singleOrNull { it.wireName == value } }
}
