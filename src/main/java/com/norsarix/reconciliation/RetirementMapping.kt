package com.norsarix.reconciliation

/**
 * Per-item retirement mapping.
 *
 * - [expected] is the per-item value expected for the retired detail.
 * - [extraId] optionally identifies another detail value of the item; null when absent.
 */
data class RetirementMapping(
    val itemId: ItemId,
    val detailId: DetailId,
    val expected: DetailValue,
    val extraId: DetailId?,
)
