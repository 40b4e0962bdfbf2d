package com.norsarix.app.ui.sync

import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.reconciliation.CatalogChange

/**
 * Builds a replacement body with fresh identifiers. A created item takes [actionId] as its id, and
 * association ends and designation that pointed at the old item id are remapped to it. The
 * relationship guard is refreshed against [inventory] afterwards.
 */
fun replacementBody(original: SyncIntentBody, inventory: CorrectionInventory, actionId: String, freshId: () -> String): SyncIntentBody {
    // Only the created ids change here. CreateAssociation gets a new association id, Catalog a new
    // owner id, and every other body is kept as is.
    val body = when (original) {
        is SyncIntentBody.CreateItem -> original.copy(item = original.item.withFreshIdentity(actionId, freshId))
        is SyncIntentBody.CreateAssociatedItem -> {
            // Capture the old id before the copy replaces it with actionId, so the association
            // ends and designation below can still be matched against it.
            val previous = original.item.id
            val item = original.item.withFreshIdentity(actionId, freshId)
            // The association also gets a fresh id. Ends equal to the old item id point at the new
            // one, and a null designation item id stays null.
            original.copy(item = item, associationId = freshId(), association = original.association.copy(
                ends = original.association.ends.map { if (it == previous) item.id else it },
                designation = original.association.designation.copy(itemId = original.association.designation.itemId?.let { if (it == previous) item.id else it })))
        }
        is SyncIntentBody.CreateAssociation -> original.copy(associationId = freshId())
        is SyncIntentBody.Catalog -> original.copy(change = original.change.withFreshOwnerId(freshId()))
        else -> original
    }
    // The guard is refreshed last so it is computed from the rebuilt ids, not the original ones.
    return body.refreshRelationshipGuard(inventory)
}

// Gives the item the new id and every retained photo a fresh id.
private fun RetainedAddItem.withFreshIdentity(itemId: String, freshId: () -> String): RetainedAddItem =
    copy(id = itemId, photos = photos.map { it.copy(id = freshId()) })

/**
 * An Unsupported body is never ready, whatever the relationship check would say.
 */
private fun replacementReady(body: SyncIntentBody): Boolean =
    body !is SyncIntentBody.Unsupported && relationshipReplacementReady(body)

private fun SyncIntentBody.createdItem(): RetainedAddItem? = when (this) {
    is SyncIntentBody.CreateItem -> item
    is SyncIntentBody.CreateAssociatedItem -> item
    else -> null
}

/**
 * Gives null for body kinds whose name cannot be edited. These are the same kinds that withName
 * leaves alone.
 */
private fun SyncIntentBody.editableName(): String? = when (this) {
    is SyncIntentBody.Catalog -> when (val change = change) {
        is CatalogChange.RenameInventory -> change.name
        is CatalogChange.CreateOwner -> change.name
        is CatalogChange.RenameOwner -> change.name
        else -> null
    }
    is SyncIntentBody.CreateItem -> item.name
    is SyncIntentBody.CreateAssociatedItem -> item.name
    is SyncIntentBody.EditItem -> changes.name.valueOrNull()
    else -> null
}

/**
 * Setting a name on an EditItem always writes a Present patch, even if the original edit did not
 * touch the name. Bodies with no editable name are returned unchanged.
 */
private fun SyncIntentBody.withName(name: String): SyncIntentBody = when (this) {
    is SyncIntentBody.Catalog -> copy(change = when (val change = change) {
        is CatalogChange.RenameInventory -> change.copy(name = name)
        is CatalogChange.CreateOwner -> change.copy(name = name)
        is CatalogChange.RenameOwner -> change.copy(name = name)
        else -> change
    })
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(name = name)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(name = name)))
    is SyncIntentBody.EditItem -> copy(changes = changes.copy(name = SyncPatch.Present(name)))
    else -> this
}

private fun SyncIntentBody.editableDescription(): String? = when (this) {
    is SyncIntentBody.CreateItem -> item.description
    is SyncIntentBody.CreateAssociatedItem -> item.description
    is SyncIntentBody.EditItem -> changes.description.valueOrNull()
    else -> null
}

private fun SyncIntentBody.withDescription(description: String): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(description = description)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(description = description)))
    is SyncIntentBody.EditItem -> copy(changes = changes.copy(description = SyncPatch.Present(description)))
    else -> this
}

private fun SyncIntentBody.editableOwnerId(): String? = when (this) {
    is SyncIntentBody.CreateItem -> item.ownerId
    is SyncIntentBody.CreateAssociatedItem -> item.ownerId
    is SyncIntentBody.EditItem -> changes.ownerId.valueOrNull()
    else -> null
}

private fun SyncIntentBody.withOwner(ownerId: String): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(ownerId = ownerId)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(ownerId = ownerId)))
    is SyncIntentBody.EditItem -> copy(changes = changes.copy(ownerId = SyncPatch.Present(ownerId)))
    else -> this
}

/**
 * Only created items carry a kind; every other body is returned unchanged.
 */
private fun SyncIntentBody.withCreatedKind(kindId: String): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(kindId = kindId)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(kindId = kindId)))
    else -> this
}

/**
 * As with the kind, only created items can be given a filing.
 */
private fun SyncIntentBody.withCreatedFiling(fileIn: String): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(fileIn = fileIn)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(fileIn = fileIn)))
    else -> this
}
