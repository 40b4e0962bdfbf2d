/*
 * Bundles an inventory create request with its setup preset, location and source.
 */
package com.norsarix.app.data.model

data class PendingInventoryCreation(
    val source: String,
    val request: InventoryCreateRequest,
    val preset: SetupPreset,
    val location: InventoryLocation,
)
