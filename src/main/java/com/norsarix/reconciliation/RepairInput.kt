package com.norsarix.reconciliation

/**
 * An internal grouping of the fields a repair of one item carries.
 */
internal data class RepairInput(
    val itemId: ItemId,
    val expected: CorrectionExpected,
    val kindId: KindId,
    val filing: Filing,
    val mappings: List<DetailMapping>,
)
