/*
 * Wraps a MoveRequest with an action id, a checkpoint token, item and source summaries, a
 * descendant count and exactly one non-null destination summary.
 */
package com.norsarix.reconciliation

public data class MoveReview(
    val actionId: String,
    val request: MoveRequest,
    val checkpointToken: String,
    val items: List<ItemReviewSummary>,
    val source: ReviewedSourceLocation,
    val descendantCount: Int,
    val destination: LocationReviewSummary,
)
