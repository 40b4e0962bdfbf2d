/*
 * Resumes each inventory listed for the person, then reads the list again after all resumes
 * finish.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Inventory

internal suspend fun refreshInventories(catalog: InventoryCatalog, connectedPerson: String?): List<Inventory> {
    catalog.local.all(connectedPerson).forEach { catalog.local.resume(it.id) }
    return catalog.local.all(connectedPerson)
}
