/*
 * Groups string item ids and their reviewed source with item summaries, a descendant count and
 * destination location summaries.
 */
package com.norsarix.reconciliation

public data class MoveOptions(
    val itemIds: List<String>,
    val source: ReviewedSourceLocation,
    val items: List<ItemReviewSummary>,
    val descendantCount: Int,
    val destinations: List<LocationReviewSummary>,
)
