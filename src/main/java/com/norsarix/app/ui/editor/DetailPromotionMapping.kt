/*
 * Ties an item and detail id to an expected retained detail and an optional choice id.
 */
package com.norsarix.app.ui.editor

import com.norsarix.app.ai.RetainedItemDetail

data class DetailPromotionMapping(
    val itemId: String,
    val detailId: String,
    val expected: RetainedItemDetail,
    val choiceId: String?
)
