/*
 * Pairs a projection row with the item id and context string it belongs to.
 */
package com.norsarix.app.ui.editor

data class DetailPromotionCandidate(
    val itemId: String,
    val context: String,
    val row: DetailProjectionRow
)
