/*
 * Models what a person confirms before a relationship action runs. Each of the three variants
 * pairs an action body with the Item summaries and before/after relationship state shown to the
 * reviewer. Each init block throws IllegalArgumentException when the shown Items disagree with the
 * body, so any review that exists has passed those checks.
 */
package com.norsarix.app.ui.relationships

import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipKind

/// Human-confirmation state for a relationship action.
/// The constructors check that each body agrees with the Items that a person
/// is asked to review.
sealed interface RelationshipReview {
    /**
     * All variants carry these identifiers, but no init check reads them.
     */
    val inventoryId: String
    val actionId: String
    val body: RelationshipReviewBody
    val checkpointToken: String

    data class Part(
        override val inventoryId: String,
        override val actionId: String,
        override val body: RelationshipReviewBody.SetPart,
        override val checkpointToken: String,
        val item: ItemReviewSummary,
        val beforeAssembly: ItemReviewSummary?,
        val afterAssembly: ItemReviewSummary?,
    ) : RelationshipReview {
        init {
            require(item.id == body.itemId) { "Part review describes another Item" }
            // Null on both sides passes, because ?.id on a null beforeAssembly yields null, which
            // equals a null expectedAssemblyId.
            require(beforeAssembly?.id == body.expectedAssemblyId) {
                "Part review changed the current assembly"
            }
            require(afterAssembly?.id == body.assemblyId) { "Part review changed the proposed assembly" }
        }
    }

    data class Association(
        override val inventoryId: String,
        override val actionId: String,
        override val body: RelationshipReviewBody,
        override val checkpointToken: String,
        val items: List<ItemReviewSummary>,
        val before: RelationshipAssociation?,
        val after: RelationshipAssociation?,
    ) : RelationshipReview {
        init {
            require(
                body is RelationshipReviewBody.CreateAssociation ||
                    body is RelationshipReviewBody.EditAssociation ||
                    body is RelationshipReviewBody.UnlinkAssociation,
            ) { "Association review has another action body" }
            // The after state wins when present and before is the fallback. If both are null,
            // construction fails.
            val association = after ?: before ?: throw IllegalArgumentException(
                "Association review has no relationship",
            )
            // The id list is compared with == against ends, so when ends is a list the Items must
            // appear in the same order.
            require(items.map { it.id } == association.ends) {
                "Association review Items disagree with its endpoints"
            }
        }
    }

    data class RelatedItem(
        override val inventoryId: String,
        override val actionId: String,
        override val body: RelationshipReviewBody,
        override val checkpointToken: String,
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
        val afterAssociation: RelationshipAssociation?,
    ) : RelationshipReview {
        init {
            // Rebinding body to a local lets the when smart-cast it to each create body and read
            // its item.
            val created = when (val body = body) {
                is RelationshipReviewBody.CreateItem -> body.item
                is RelationshipReviewBody.CreateAssociatedItem -> body.item
                else -> throw IllegalArgumentException("Related-Item review has another action body")
            }
            require(created.id == createdItemId && item.id == createdItemId) {
                "Related-Item review changed the new Item identity"
            }
            // Exactly two distinct ids are required. For example, [A, A] has size 2 but distinct
            // size 1, so it is rejected.
            require(
                items.size == 2 && items.map { it.id }.distinct().size == 2,
            ) { "Related-Item review must identify both Items" }
            // Together with the check above, this means items holds item and other in either
            // order, which forces them to differ.
            require(items.map { it.id }.toSet() == setOf(item.id, other.id)) {
                "Related-Item review Items disagree"
            }
            // Only Part with CreateItem and GoesWith with CreateAssociatedItem pass.
            require(
                (relation == RelationshipKind.Part && body is RelationshipReviewBody.CreateItem) ||
                    (
                        relation == RelationshipKind.GoesWith &&
                            body is RelationshipReviewBody.CreateAssociatedItem
                        ),
            ) { "Related-Item review relation and action disagree" }
        }
    }
}
