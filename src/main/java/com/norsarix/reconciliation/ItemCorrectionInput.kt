package com.norsarix.reconciliation

/**
 * Input for beginning an item correction: the item id, the expected setup and
 * the item repairs.
 */
internal data class ItemCorrectionInput(
    val itemId: ItemId,
    val expected: Setup,
    val repairs: List<ItemRepair>
)
