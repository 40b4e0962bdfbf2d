package com.norsarix.reconciliation

/**
 * The consequence of one item delete, computed from inventory state and
 * carried into the request.
 */
data class DeleteImpact(
    /** The single item the user tapped. */
    val itemId: String,
    /** The tapped item and its containment descendants, sorted by id — the
     * delete_item target ids. */
    val targetIds: List<String>,
    /** The items the delete removes, sorted by id. */
    val items: List<ItemReviewSummary>,
    /** [targetIds].size. */
    val itemCount: Int,
    /** Containment descendants the cascade removes — `itemCount - 1`. */
    val descendantCount: Int,
    /** Photos the delete removes, summed over [targetIds]. */
    val photoCount: Int,
    /** Part-of links with a target on either side. */
    val partLinkCount: Int,
    /** Associations touching a target. */
    val goesWithCount: Int,
    /** Items outside the targets that are linked to a target by part-of or
     * association, sorted by id. */
    val survivors: List<ItemReviewSummary>,
)
