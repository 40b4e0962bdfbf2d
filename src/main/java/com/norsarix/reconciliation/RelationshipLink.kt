/*
 * One goes-with link: the other Item, the shared association and its label.
 */
package com.norsarix.reconciliation

data class RelationshipLink(
    val associationId: String,
    val other: ItemReviewSummary,
    val association: RelationshipAssociation,
    val label: String,
)
