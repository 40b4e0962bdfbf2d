/*
 * Models inventory-owned catalog edits as a closed set: a rename of the inventory itself, plus
 * owner changes that each name their target through the ownerId they override.
 */
package com.norsarix.reconciliation

/** One change to inventory-owned catalog state. */
public sealed interface CatalogChange {
    public data class RenameInventory(val name: String) : CatalogChange

    public data class CreateOwner(
        override val ownerId: OwnerId,
        val name: String,
    ) : OwnerChange

    public data class RenameOwner(
        override val ownerId: OwnerId,
        val name: String,
    ) : OwnerChange

    public data class DefaultOwner(override val ownerId: OwnerId) : OwnerChange

    public data class DeleteOwner(override val ownerId: OwnerId) : OwnerChange

    public data class LinkOwner(
        override val ownerId: OwnerId,
        val personId: PersonId,
    ) : OwnerChange
}
