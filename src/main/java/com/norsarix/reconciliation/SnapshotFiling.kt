/*
 * Places a snapshot item inside another item, at the inventory root, or as needing a location.
 */
package com.norsarix.reconciliation

sealed interface SnapshotFiling {
    data class InItem(val itemId: String) : SnapshotFiling
    data object InventoryRoot : SnapshotFiling
    data class NeedsLocation(val deletedItemId: String) : SnapshotFiling
}
