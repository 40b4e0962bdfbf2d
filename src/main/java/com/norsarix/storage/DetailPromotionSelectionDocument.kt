/*
 * Records which choice, if any, is picked for one item detail.
 */
package com.norsarix.storage

data class DetailPromotionSelectionDocument(
    val itemId: String,
    val detailId: String,
    val choiceId: String?,
)
