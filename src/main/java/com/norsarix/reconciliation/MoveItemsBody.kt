package com.norsarix.reconciliation

/**
 * Destination may be null.
 */
internal data class MoveItemsBody(
    val itemIds: List<ItemId>,
    val destination: ItemId?,
)
