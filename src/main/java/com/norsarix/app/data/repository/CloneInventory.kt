/*
 * Copies a pending clone into local storage while holding the store's lock, then loads the
 * resulting copy.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.PendingLocalClone
import com.norsarix.storage.cloneToLocal

internal suspend fun cloneInventory(
    adapter: LocalInventories,
    version: Long,
    catalog: InventoryCatalog,
    clone: PendingLocalClone,
): Inventory = synchronized(adapter.store) {
    // Checks that the caller's version still matches the catalog generation, reporting StaleClone
    // otherwise.
    requireCatalog(version == catalog.generation, InventoryCatalogProblem.StaleClone)
    val copyId = adapter.store.cloneToLocal(clone.personId, clone.inventoryId, clone.destinationId)
    adapter.inventory(copyId)
}
