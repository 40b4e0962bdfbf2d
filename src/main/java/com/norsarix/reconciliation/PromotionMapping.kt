/*
 * Links one item's detail to its expected value and an optional choice.
 */
package com.norsarix.reconciliation

data class PromotionMapping(
    val itemId: ItemId,
    val detailId: DetailId,
    val expected: ItemDetail,
    val choiceId: ChoiceId?,
)
