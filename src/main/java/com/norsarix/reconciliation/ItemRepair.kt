/*
 * Bundles what correcting one item needs: expected state, kind, filing and detail mappings.
 */
package com.norsarix.reconciliation

data class ItemRepair(
    val itemId: ItemId,
    val expected: CorrectionExpected,
    val kindId: KindId,
    val filing: Filing,
    val details: List<DetailMapping>,
)
