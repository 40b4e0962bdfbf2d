/*
 * Identifies one detail of one item, with an optional choice id.
 */
package com.norsarix.app.ui.editor

data class DetailPromotionSelection(
    val itemId: String,
    val detailId: String,
    val choiceId: String?
)
