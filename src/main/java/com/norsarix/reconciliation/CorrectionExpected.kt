/*
 * Groups an expected kind, filing and item details into one value.
 */
package com.norsarix.reconciliation

data class CorrectionExpected(
    val kindId: KindId,
    val filing: Filing,
    val details: List<ItemDetail>,
)
