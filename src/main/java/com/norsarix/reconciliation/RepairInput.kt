package com.norsarix.reconciliation

/**
 * A private grouping of the fields a repair of one item carries.
 */
private data class RepairInput(
    val itemId: ItemId,
    val expected: CorrectionExpected,
    val kindId: KindId,
    val filing: Filing,
    val mappings: List<DetailMapping>,
)
