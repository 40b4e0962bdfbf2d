/*
 * Lists every kind of sync action, each with a dotted identifier and a short label for people to
 * read.
 */
package com.norsarix.app.ui.sync

/**
 * wireName follows a subject.verb form such as "item.correct", and title is the matching display
 * label.
 */
enum class SyncActionKind(val wireName: String, val title: String) {
    CorrectItem("item.correct", "Change Kind"),
    ReplaceSetup("setup.replace", "Replace Setup"),
    ConfigureSetup("setup.configure", "Change Setup"),
    CreateItem("item.create", "Add Item"),
    EditItem("item.edit", "Edit Item"),
    MoveItems("items.move", "Move Items"),
    DeleteItem("item.delete", "Delete Item"),
    /**
     * The label speaks of Part membership, while the identifier "part.set" says only set.
     */
    SetPart("part.set", "Change Part membership"),
    CreateAssociation("association.create", "Link Items"),
    EditAssociation("association.edit", "Change association role"),
    UnlinkAssociation("association.unlink", "Unlink Items"),
    /**
     * This one action both creates an item and links it, so its identifier puts the two together
     * as "item.create-associated".
     */
    CreateAssociatedItem("item.create-associated", "Add and link Item"),
    RenameInventory("inventory.rename", "Rename Inventory"),
    CreateOwner("owner.create", "Add Owner"),
    RenameOwner("owner.rename", "Rename Owner"),
    LinkOwner("owner.link", "Link Owner"),
    DefaultOwner("owner.default", "Change default Owner"),
    DeleteOwner("owner.delete", "Remove Owner"),
    PromoteDetail("detail.promote", "Use Detail for this Kind"),
    RetireDetail("detail.retire", "Retire standard Detail"),
    /**
     * Choice actions nest one level below detail, giving three-part identifiers such as
     * "detail.choice.rename".
     */
    RenameChoice("detail.choice.rename", "Rename Choice"),
    RetireChoice("detail.choice.retire", "Retire Choice"),
    /**
     * The only entry under the "action" subject; it names cancelling an action, not changing the
     * catalog or inventory.
     */
    CancelAction("action.cancel", "Cancel action"),
}
