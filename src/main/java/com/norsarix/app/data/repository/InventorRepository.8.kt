package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.NodeType
import com.norsarix.app.data.model.Owner
import com.norsarix.app.ui.editor.DetailManagementCodec
import com.norsarix.app.ui.editor.DetailManagementSnapshot
import com.norsarix.app.ui.editor.DetailProjectionRow
import com.norsarix.app.ui.editor.ItemEditorChanges
import com.norsarix.app.ui.editor.ItemEditorCodec
import com.norsarix.app.ui.editor.ItemEditorSnapshot
import com.norsarix.reconciliation.Details
import com.norsarix.storage.discardAddDraft
import com.norsarix.storage.editorSnapshot
import com.norsarix.storage.finishAddDraft
import com.norsarix.storage.saveEditor
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class InventorRepository @Inject constructor(
    private val dataChangeNotifier: DataChangeNotifier
) {

    /**
     * Storage work runs on Dispatchers.IO, so callers can invoke this from the main thread.
     */
    suspend fun finishManualAdd(handle: String): Unit = withContext(Dispatchers.IO) {
        // Reads local once, so the store and the person passed below come from the same adapter
        // instance.
        val adapter = local
        finishAddDraft(adapter.store, adapter.personFor(inventoryId), inventoryId, handle)
    }

    suspend fun discardManualAdd(handle: String): Unit = withContext(Dispatchers.IO) {
        val adapter = local
        discardAddDraft(adapter.store, adapter.personFor(inventoryId), inventoryId, handle)
    }

    suspend fun currentInventory(): Inventory = withContext(Dispatchers.IO) {
        local.inventory(local.snapshot(inventoryId))
    }

    /**
     * A getter, not a stored value: every access rereads inventoryScope, so each call works on the
     * inventory in scope at that moment.
     */
    private val inventoryId: String
        get() = inventoryScope.inventoryId

    suspend fun getTypes(): List<NodeType> = withContext(Dispatchers.IO) {
        local.types(inventoryId)
    }

    suspend fun getAllowedChildren(typeId: String): List<NodeType> = withContext(Dispatchers.IO) {
        local.allowed(inventoryId, typeId)
    }

    suspend fun getAllowedAtRoot(): List<NodeType> = withContext(Dispatchers.IO) {
        local.allowed(inventoryId, null)
    }

    /**
     * Builds a new InventoryOwners on every call, so each owner operation below captures the
     * current local and inventoryScope instead of a cached directory.
     */
    fun getOwnerDirectory(): InventoryOwners = InventoryOwners(
        inventory = local,
        inventoryScope = inventoryScope,
        dataChangeNotifier = dataChangeNotifier
    )

    suspend fun getOwners(): List<Owner> = getOwnerDirectory().all()

    suspend fun createOwner(name: String): Owner = getOwnerDirectory().create(name)

    suspend fun renameOwner(ownerId: String, name: String): Owner = getOwnerDirectory().rename(ownerId, name)

    suspend fun markOwnerDefault(ownerId: String): Owner = getOwnerDirectory().markDefault(ownerId)

    suspend fun deleteOwner(ownerId: String) {
        getOwnerDirectory().delete(ownerId)
    }

    suspend fun getItems(parentId: String? = null): List<Item> = withContext(Dispatchers.IO) {
        local.items(inventoryId, parentId)
    }

    suspend fun editorSnapshot(itemId: String): ItemEditorSnapshot = withContext(Dispatchers.IO) {
        val adapter = local
        ItemEditorCodec.snapshot(
            editorSnapshot(
                adapter.store,
                adapter.personFor(inventoryId),
                inventoryId,
                itemId
            )
        )
    }

    /**
     * Same storage snapshot as editorSnapshot, decoded by DetailManagementCodec into the
     * detail-management view instead.
     */
    suspend fun detailManagementSnapshot(itemId: String): DetailManagementSnapshot = withContext(Dispatchers.IO) {
        val adapter = local
        DetailManagementCodec.snapshot(
            editorSnapshot(
                adapter.store,
                adapter.personFor(inventoryId),
                inventoryId,
                itemId
            )
        )
    }

    /**
     * Rows come from a projection of the whole inventory snapshot for itemId, not from the editor
     * snapshot.
     */
    suspend fun detailRows(itemId: String): List<DetailProjectionRow> =
        withContext(Dispatchers.IO) {
            DetailManagementCodec.rows(
                Details.project(local.snapshot(inventoryId), itemId)
            )
        }

    /**
     * actionId is passed through unchanged. The changes are converted to the storage form before
     * saving.
     */
    suspend fun saveEditor(itemId: String, actionId: String, changes: ItemEditorChanges) {
        withContext(Dispatchers.IO) {
            val adapter = local
            saveEditor(
                adapter.store,
                adapter.personFor(inventoryId),
                inventoryId,
                itemId,
                actionId,
                ItemEditorCodec.storageChanges(changes)
            )
            // Runs only after saveEditor returns without throwing, so listeners hear of a change
            // only when the save went through.
            dataChangeNotifier.notifyLocalIntent()
        }
    }

}
