/*
 * Cloud creation is offered only when the store does not deny the connected person.
 */
package com.norsarix.app.data.repository

import com.norsarix.storage.cloudPersonDenied

internal suspend fun cloudCreationAvailable(catalog: InventoryCatalog, connectedPerson: String): Boolean = !catalog.local.store.cloudPersonDenied(
    connectedPerson,
)
