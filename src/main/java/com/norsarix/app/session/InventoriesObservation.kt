/*
 * Snapshot of the inventory list as a StateObservation: item count, selection, busy flags, and
 * separate read and mutation failure texts.
 */
package com.norsarix.app.session

data class InventoriesObservation(
    val source: String?,
    val selectedInventoryId: String?,
    val inventories: Int,
    val loading: Boolean,
    val saving: Boolean,
    val clonePending: Boolean,
    val readFailure: String?,
    val mutationFailure: String?,
) : StateObservation
