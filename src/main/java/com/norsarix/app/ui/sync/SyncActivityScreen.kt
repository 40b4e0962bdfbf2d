package com.norsarix.app.ui.sync

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norsarix.app.ui.correction.CorrectionIntentValues
import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.app.ui.correction.CorrectionOperation
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.sync.SyncPhase

/**
 * A null phase picks its text from cloud alone. Every other phase has one fixed message, whatever
 * cloud is.
 */
private fun syncPhaseText(phase: SyncPhase?, cloud: Boolean): String = when (phase) {
    null -> if (cloud) {
        "Your changes are saved on this Client."
    } else {
        "This Inventory is kept on this Client."
    }
    SyncPhase.UP_TO_DATE -> "Up to date"
    SyncPhase.WAITING_FOR_MORE_DATA ->
        "Waiting for earlier changes or Photos. Your local work is saved; try syncing again."
    SyncPhase.RETRY_LATER ->
        "Cloud is unavailable. Local work and pending changes are saved."
    SyncPhase.SIGNED_OUT ->
        "Sign in again to resume cloud sync. Local work is still available."
    SyncPhase.OWNER_DELETED ->
        "This Person was deleted. Cloud work has stopped."
    SyncPhase.FAILED ->
        "Sync is incomplete. Your pending changes are saved; try again."
    SyncPhase.UPDATE_REQUIRED ->
        "Update Inventor to continue syncing this Inventory. Your local work is saved."
}

@Composable
fun IntentValues(operation: SyncOperation, inventory: CorrectionInventory) {
    val body = operation.body
    // Corrections and relationship intents are rendered by their own value views.
    val correction = body as? SyncIntentBody.Correction
    // A correction is rendered here and is not returned from. The when below maps
    // SyncIntentBody.Correction to Unit, so its values are not drawn twice.
    if (correction != null) {
        // Counters are reinterpreted as unsigned before printing, so a negative value shows as a
        // large number. For example, -1 becomes "18446744073709551615".
        CorrectionIntentValues(
            CorrectionOperation(
                version = operation.version,
                operationId = operation.id,
                inventoryId = operation.inventoryId,
                authorId = operation.replicaId,
                sequence = operation.sequence.toULong().toString(),
                observedInventoryRevision = operation.observedRevision.toULong().toString(),
                recordedLogicalTime = operation.logicalTime.toULong().toString(),
                requiredOperationIds = operation.requires,
                kind = correction.correctionKind,
                intentJson = correction.correctionBody,
            ),
            inventory,
        )
    }
    // This runs for every body kind, including corrections. The when below renders nothing for the
    // association and correction kinds.
    RelationshipIntentValues(body, inventory)
    when (body) {
        is SyncIntentBody.Catalog -> CatalogValues(body.change, inventory)
        is SyncIntentBody.CreateItem -> ItemValues(operation, body.item, inventory)
        is SyncIntentBody.CreateAssociatedItem -> ItemValues(operation, body.item, inventory)
        is SyncIntentBody.EditItem -> {
            Text("Item: ${itemName(inventory, body.itemId)}")
            ChangeValues(operation, body.itemId, body.changes, inventory)
        }
        is SyncIntentBody.MoveItems -> {
            body.itemIds.forEach { itemId -> Text("Item: ${itemName(inventory, itemId)}") }
            Text("File in: ${itemName(inventory, body.destinationId)}")
        }
        is SyncIntentBody.DeleteItem -> {
            Text("Item: ${itemName(inventory, body.itemId)}")
            // targetIds may include the item itself. It is filtered out so that item appears only
            // once, on the "Item" line.
            body.targetIds.filter { itemId -> itemId != body.itemId }.forEach { itemId ->
                Text("Also deletes: ${itemName(inventory, itemId)}")
            }
        }
        is SyncIntentBody.Detail,
        is SyncIntentBody.ConfigureSetup,
        is SyncIntentBody.Correction,
        is SyncIntentBody.CancelAction,
        is SyncIntentBody.SetPart,
        is SyncIntentBody.CreateAssociation,
        is SyncIntentBody.EditAssociation,
        is SyncIntentBody.UnlinkAssociation,
        is SyncIntentBody.Unsupported -> Unit
    }
}

@Composable
private fun CatalogValues(change: CatalogChange, inventory: CorrectionInventory) {
    when (change) {
        is CatalogChange.RenameInventory -> Text("Name: ${change.name}")
        is CatalogChange.CreateOwner -> {
            Text("Name: ${change.name}")
            // The new owner is shown by its raw ID, while the other owner changes resolve a name
            // through ownerName.
            Text("Owner ID: ${change.ownerId}")
        }
        is CatalogChange.RenameOwner -> {
            Text("Owner: ${ownerName(inventory, change.ownerId)}")
            Text("Name: ${change.name}")
        }
        is CatalogChange.LinkOwner -> Text("Owner: ${ownerName(inventory, change.ownerId)}")
        is CatalogChange.DefaultOwner -> Text("Owner: ${ownerName(inventory, change.ownerId)}")
        is CatalogChange.DeleteOwner -> Text("Owner: ${ownerName(inventory, change.ownerId)}")
    }
}
