/*
 * Renames an inventory with surrounding whitespace trimmed, so a blank name reaches
 * renameInventory as empty.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.Inventory

internal suspend fun renameTrimmedInventory(
    catalog: InventoryCatalog,
    inventoryId: String,
    name: String,
): Inventory = catalog.local.renameInventory(inventoryId, name.trim())
