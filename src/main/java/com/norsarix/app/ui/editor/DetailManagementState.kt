/*
 * Immutable state for detail management; with all defaults nothing is loaded, no review is open,
 * busy is false and error is null.
 */
package com.norsarix.app.ui.editor

data class DetailManagementState(
    val snapshot: DetailManagementSnapshot? = null,
    val source: DetailProjectionRow? = null,
    val candidates: List<DetailPromotionCandidate> = emptyList(),
    val selections: List<DetailPromotionSelection> = emptyList(),
    val recommended: Boolean = false,
    val review: DetailManagementReview? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
