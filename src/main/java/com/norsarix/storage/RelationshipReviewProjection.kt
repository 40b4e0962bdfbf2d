/*
 * Models the review data kept with a relationship review as one of three variants: a part
 * placement, an association, or a created related item that carries both assembly and association
 * before and after values.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipKind

sealed interface RelationshipReviewProjection {
    data class Part(val item: ItemReviewSummary, val beforeAssembly: ItemReviewSummary?, val afterAssembly: ItemReviewSummary?) : RelationshipReviewProjection
    data class Association(val items: List<ItemReviewSummary>, val before: RelationshipAssociation?, val after: RelationshipAssociation?) : RelationshipReviewProjection
    /**
     * Combines Part's nullable assembly pair with Association's nullable association pair, and
     * adds the created item's id and its relation.
     */
    data class RelatedItem(
        val createdItemId: String,
        val relation: RelationshipKind,
        val item: ItemReviewSummary,
        val other: ItemReviewSummary,
        val ownerLabel: String,
        val description: String,
        val items: List<ItemReviewSummary>,
        val beforeAssembly: ItemReviewSummary?,
        val afterAssembly: ItemReviewSummary?,
        val beforeAssociation: RelationshipAssociation?,
        val afterAssociation: RelationshipAssociation?
    ) : RelationshipReviewProjection
}
