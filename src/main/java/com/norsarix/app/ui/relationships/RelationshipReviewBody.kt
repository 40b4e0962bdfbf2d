/*
 * Models each relationship change put up for review as one variant of a sealed interface, pairing
 * that change's data with a fixed RelationshipReviewKind tag. Because the interface is sealed, a
 * `when` over it can cover all six variants without an else branch.
 */
package com.norsarix.app.ui.relationships

import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.reconciliation.RelationshipAssociation
import com.norsarix.reconciliation.RelationshipDesignation

sealed interface RelationshipReviewBody {
    /**
     * Each variant overrides this with its own constant, so the kind can be read without a type
     * check.
     */
    val kind: RelationshipReviewKind

    /**
     * Both assembly ids are nullable, so either the expected or the new assembly may be absent.
     */
    data class SetPart(
        val itemId: String,
        val expectedAssemblyId: String?,
        val assemblyId: String?,
    ) : RelationshipReviewBody {
        override val kind = RelationshipReviewKind.SetPart
    }

    data class CreateAssociation(
        val associationId: String,
        val association: RelationshipAssociation,
    ) : RelationshipReviewBody {
        override val kind = RelationshipReviewKind.CreateAssociation
    }

    /**
     * Carries the expected association plus a replacement designation, not a whole new
     * association.
     */
    data class EditAssociation(
        val associationId: String,
        val expected: RelationshipAssociation,
        val designation: RelationshipDesignation,
    ) : RelationshipReviewBody {
        override val kind = RelationshipReviewKind.EditAssociation
    }

    data class UnlinkAssociation(
        val associationId: String,
        val expected: RelationshipAssociation,
    ) : RelationshipReviewBody {
        override val kind = RelationshipReviewKind.UnlinkAssociation
    }

    data class CreateItem(
        val item: RetainedAddItem,
    ) : RelationshipReviewBody {
        override val kind = RelationshipReviewKind.CreateItem
    }

    /**
     * Carries both an item to create and an association in one body.
     */
    data class CreateAssociatedItem(
        val item: RetainedAddItem,
        val associationId: String,
        val association: RelationshipAssociation,
    ) : RelationshipReviewBody {
        override val kind = RelationshipReviewKind.CreateAssociatedItem
    }
}
