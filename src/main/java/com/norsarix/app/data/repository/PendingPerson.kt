/*
 * Asks the local adapter for the person associated with the given inventory.
 */
package com.norsarix.app.data.repository

internal suspend fun pendingPerson(adapter: LocalInventories, inventoryId: String): String = adapter.personFor(inventoryId)
