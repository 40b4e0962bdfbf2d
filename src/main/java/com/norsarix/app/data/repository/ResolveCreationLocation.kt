/*
 * Delegates to the adapter's creationLocation and returns its location for the pending creation
 * unchanged.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.InventoryLocation
import com.norsarix.app.data.model.PendingInventoryCreation

internal suspend fun resolveCreationLocation(
    adapter: LocalInventories,
    pending: PendingInventoryCreation,
): InventoryLocation = adapter.creationLocation(pending)
