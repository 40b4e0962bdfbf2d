package com.norsarix.app.session

/**
 * Data class equality covers all eight fields, so any change gives an unequal observation.
 */
data class InventoriesObservation(
    val source: String?,
    val selectedInventoryId: String?,
    val inventoryCount: Int,
    val loading: Boolean,
    val saving: Boolean,
    val pendingLocalCopy: Boolean,
    val error: String?,
    val mutationError: String?,
) : StateObservation
