/*
 * Allows cloud use for the location's person unless the store reports that person as denied.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.InventoryLocation
import com.norsarix.storage.cloudPersonDenied

internal suspend fun cloudPersonAllowed(
    adapter: LocalInventories,
    location: InventoryLocation,
): Boolean = !adapter.store.cloudPersonDenied(location.personId)
