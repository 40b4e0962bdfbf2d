package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.PendingInventoryCreation

/**
 * Throws CatalogRuleFailure with StaleCreation when the catalog generation has changed since
 * expectedGeneration was read.
 */
internal suspend fun createInventory(
    catalog: InventoryCatalog,
    expectedGeneration: Long,
    pending: PendingInventoryCreation,
): Inventory = synchronized(catalog.local.store) {
    // The stale check runs inside the same lock as creation, so a creation
    // begun in an older generation cannot proceed.
    requireCatalog(
        expectedGeneration == catalog.generation,
        InventoryCatalogProblem.StaleCreation,
    )
    catalog.local.create(pending)
}
