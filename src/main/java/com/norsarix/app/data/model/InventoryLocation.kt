package com.norsarix.app.data.model

/** The owning Person and storage place of an Inventory. */
data class InventoryLocation(
    val personId: String,
    val storage: InventoryStorage,
)
