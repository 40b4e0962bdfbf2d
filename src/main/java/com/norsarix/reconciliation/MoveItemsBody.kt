package com.norsarix.reconciliation

/**
 * Private, so only this file can build it; destination may be null.
 */
private data class MoveItemsBody(
    val itemIds: List<ItemId>,
    val destination: ItemId?,
)
