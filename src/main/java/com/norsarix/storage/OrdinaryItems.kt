/*
 * Records item operations through saveEffectiveIntent, pairing an operation id with a kind and an
 * OrdinaryItemCodec payload, and returns the resulting inventory snapshot. A new item uses its own
 * id as the operation id, which lets a repeated save find and resubmit the earlier operation.
 * Edits take the caller's action id, while moves and photo replacements default to a fresh
 * Store.id().
 */
package com.norsarix.storage

import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.ReconciliationOutcomeStatus
import com.norsarix.reconciliation.SnapshotPhoto

fun Store.saveNewItem(
    person: String,
    inventoryId: String,
    item: NewItemDocument,
    photoBytes: ByteArray? = null,
): InventorySnapshot = synchronized(this) {
    // An operation already recorded under the item's id is resubmitted instead of being created again.
    val pending = operation(person, inventoryId, item.id)
    if (pending != null) {
        val execution = submit(person, inventoryId, pending)
        val outcome = execution.outcome(OperationId(item.id))
        // A resubmitted operation that is not Effective throws IllegalStateException with this
        // message, so the caller gets no snapshot.
        check(outcome.status == ReconciliationOutcomeStatus.Effective) {
            "These changes cannot take effect (${outcome.code}). Your Item has not been changed."
        }
        // The snapshot comes from the resubmission's evaluated state, and nothing new is staged or
        // saved on this path.
        return@synchronized InventoryReader.read(execution.evaluatedState())
    }
    // Bytes are staged before the create operation is saved, and the returned photo is embedded in
    // the create payload. With no bytes the photo list is empty.
    val photo = photoBytes?.let { bytes ->
        InventoryReader.photo(
            stage(person, inventoryId, item.id, bytes, OrdinaryItemCodec.creationRecovery(item)),
        )
    }
    val snapshot = saveEffectiveIntent(
        person,
        inventoryId,
        item.id,
        OrdinaryItemCodec.CREATE_KIND,
        OrdinaryItemCodec.create(item, listOfNotNull(photo)),
    )
    // Released only when a photo was staged, and only after saveEffectiveIntent has returned.
    if (photo != null) {
        releaseLease(person, inventoryId, item.id)
    }
    snapshot
}

fun Store.saveItemEdit(
    person: String,
    inventoryId: String,
    itemId: String,
    actionId: String,
    patch: ItemEditPatch,
): InventorySnapshot = saveEffectiveIntent(
    person,
    inventoryId,
    actionId,
    OrdinaryItemCodec.EDIT_KIND,
    OrdinaryItemCodec.edit(itemId, patch),
)

fun Store.saveItemMove(
    person: String,
    inventoryId: String,
    itemIds: List<String>,
    destinationId: String?,
    actionId: String = Store.id(),
): InventorySnapshot = saveEffectiveIntent(
    person,
    inventoryId,
    actionId,
    OrdinaryItemCodec.MOVE_KIND,
    OrdinaryItemCodec.move(itemIds, destinationId),
)

fun Store.replaceItemPhotos(
    person: String,
    inventoryId: String,
    itemId: String,
    photos: List<SnapshotPhoto>,
    actionId: String = Store.id(),
): InventorySnapshot = saveEffectiveIntent(
    person,
    inventoryId,
    actionId,
    OrdinaryItemCodec.EDIT_KIND,
    OrdinaryItemCodec.photos(itemId, photos),
)
