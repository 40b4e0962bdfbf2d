/*
 * Exposes one Inventory's Owner catalog by reading and applying catalog changes through
 * LocalInventories within a single InventoryScope, and notifies listeners after each write. There
 * are two write paths. The prepare functions build an OwnerRequest that carries the scope and a
 * fresh operation id, and submit applies it later. rename, markDefault and delete apply a change
 * directly, with no operation id. Each read and write first calls checkScope and runs on the IO
 * dispatcher.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Owner
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.OwnerChange
import com.norsarix.reconciliation.OwnerId
import com.norsarix.storage.Store

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InventoryOwners(
    private val local: LocalInventories,
    internal val scope: InventoryScope,
    private val changes: DataChangeNotifier,
) { // Access the Owner catalog for one Inventory.
    suspend fun all(): List<Owner> = withContext(Dispatchers.IO) {
        local.checkScope(scope)
        local.owners(scope.inventoryId)
    }

    /**
     * The new Owner id comes from Store.id(), and nothing is written until the request is
     * submitted.
     */
    fun prepareCreation(name: String): OwnerRequest<CatalogChange.CreateOwner> {
        val ownerId = OwnerId(Store.id())
        return prepare(CatalogChange.CreateOwner(ownerId, name))
    }

    fun prepareRename(
        id: OwnerId,
        name: String,
    ): OwnerRequest<CatalogChange.RenameOwner> = prepare(CatalogChange.RenameOwner(id, name))

    fun prepareDefault(id: OwnerId): OwnerRequest<CatalogChange.DefaultOwner> =
        prepare(CatalogChange.DefaultOwner(id))

    fun prepareDeletion(id: OwnerId): OwnerRequest<CatalogChange.DeleteOwner> = prepare(CatalogChange.DeleteOwner(id))

    suspend fun create(name: String): Owner {
        val request = prepareCreation(name)
        submit(request)
        // Looks up the created Owner by the id generated in prepareCreation; first throws
        // NoSuchElementException if the reload does not contain it.
        return all().first { it.id == request.change.ownerId.value }
    }

    suspend fun submit(request: OwnerRequest<*>) {
        withContext(Dispatchers.IO) {
            // Rejects requests prepared under another scope, compared by data-class equality of
            // source and inventoryId.
            require(request.scope == scope) { "This Owner request belongs to another Inventory." }
            local.checkScope(scope)
            local.apply(scope.inventoryId, request.change, request.actionId)
            // Notification follows apply, so observers see the applied change.
            changes.notifyChanged()
        }
    }

    suspend fun rename(id: String, name: String): Owner = save(
        OwnerId(id),
        CatalogChange.RenameOwner(OwnerId(id), name),
    )

    suspend fun markDefault(id: String): Owner = save(
        OwnerId(id),
        CatalogChange.DefaultOwner(OwnerId(id)),
    )

    suspend fun delete(id: String) {
        withContext(Dispatchers.IO) {
            local.checkScope(scope)
            local.apply(scope.inventoryId, CatalogChange.DeleteOwner(OwnerId(id)))
            changes.notifyChanged()
        }
    }

    /**
     * Returns the Owner re-read after the change, and throws if the id is absent.
     */
    private suspend fun save(id: OwnerId, change: CatalogChange): Owner = withContext(Dispatchers.IO) {
        local.checkScope(scope)
        local.apply(scope.inventoryId, change)
        changes.notifyChanged()
        local.owners(scope.inventoryId).first { it.id == id.value }
    } // Reload the saved Owner.

    /**
     * Each prepared request gets its own OperationId from Store.id().
     */
    private fun <Change : OwnerChange> prepare(change: Change): OwnerRequest<Change> = OwnerRequest(
        scope = scope,
        actionId = OperationId(Store.id()),
        change = change,
    )
}
