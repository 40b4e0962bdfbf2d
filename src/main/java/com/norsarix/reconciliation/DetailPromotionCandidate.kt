/*
 * Wraps an extra Detail row for promotion; construction throws unless the row is extra and has a
 * detail id.
 */
package com.norsarix.reconciliation

data class DetailPromotionCandidate(
    val itemId: String,
    val row: ProjectedDetailRow,
    val selected: Boolean = false,
    val context: String? = null,
) {
    init {
        require(row.isExtra && row.detailId != null) { "Promotion candidate must be an extra Detail" }
    }
}
