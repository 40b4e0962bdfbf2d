package com.norsarix.reconciliation

/** The delete_item action body: the tapped item id and the target id list. */
internal data class DeleteItemBody(
    val itemId: ItemId,
    val targetIds: List<ItemId>,
)
