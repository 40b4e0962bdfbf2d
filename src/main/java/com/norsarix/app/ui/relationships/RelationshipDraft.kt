/*
 * Holds one in-progress relationship edit as an immutable value whose constructor rejects
 * inconsistent field combinations.
 */
package com.norsarix.app.ui.relationships

import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.reconciliation.RelationshipRole

data class RelationshipDraft(
    val relation: RelationshipKind = RelationshipKind.Part,
    val page: RelationshipPage = RelationshipPage.Method,
    val targetId: String? = null,
    val review: RelationshipReview? = null,
    val attempted: Boolean = false,
    val action: RelationshipDraftAction = RelationshipDraftAction.Link,
    val associationId: String? = null,
    val role: RelationshipRole? = null,
    val roleItemId: String? = null,
    val newItem: RetainedAddItem? = null,
    val locationChosen: Boolean = false,
    val edited: Boolean = false,
) {
    init {
        // A roleItemId without a role fails; a role alone, or neither, passes.
        require(role != null || roleItemId == null) { "A role Item requires a selected role" }
        // A review may only be set on the Review page, so copying to another page while review is
        // still set throws IllegalArgumentException.
        require(review == null || page == RelationshipPage.Review) {
            "A relationship review belongs on the review page"
        }
        // newItem is only allowed on Create drafts.
        require(newItem == null || action == RelationshipDraftAction.Create) {
            "A new related Item belongs to a create draft"
        }
    }
}
