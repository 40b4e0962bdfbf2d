package com.norsarix.app.data.repository

/**
 * As a data class, equality compares both fields, which submit's scope check relies on.
 */
data class InventoryScope(
    val source: String, // Local Source.
    val inventoryId: String, // Selected Inventory.
)
