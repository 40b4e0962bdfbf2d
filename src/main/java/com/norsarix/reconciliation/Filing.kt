/*
 * Says where something is filed: the root, inside an item, or needing a location.
 */
package com.norsarix.reconciliation

sealed interface Filing {
    data object Root : Filing
    data class InItem(val itemId: ItemId) : Filing
    data class NeedsLocation(val deletedItemId: ItemId) : Filing
}
