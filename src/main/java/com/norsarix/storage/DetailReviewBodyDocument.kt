/*
 * Models the four body shapes a detail review can carry as a sealed interface, so a `when` over
 * the body must cover every variant. Each variant fixes its `kind` to the matching
 * DetailReviewOperationKind, so callers can branch on the kind without testing the class.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.DetailDefinition

sealed interface DetailReviewBodyDocument {
    val kind: DetailReviewOperationKind

    /**
     * Only Promote carries mappings; DetailReviewDocument reports their count as mappingCount.
     */
    data class Promote(
        val kindId: String,
        val sourceItemId: String,
        val sourceDetailId: String,
        val definition: DetailDefinition,
        val mappings: List<DetailPromotionMappingDocument>,
    ) : DetailReviewBodyDocument {
        override val kind = DetailReviewOperationKind.Promote
    }

    /**
     * Retire pairs the definition id with the definition it expects, plus the values it lists.
     */
    data class Retire(
        val definitionId: String,
        val expectedDefinition: DetailDefinition,
        val values: List<DetailRetirementValueDocument>,
    ) : DetailReviewBodyDocument {
        override val kind = DetailReviewOperationKind.Retire
    }

    data class RenameChoice(
        val definitionId: String,
        val choiceId: String,
        val label: String,
    ) : DetailReviewBodyDocument {
        override val kind = DetailReviewOperationKind.RenameChoice
    }

    data class RetireChoice(
        val definitionId: String,
        val choiceId: String,
    ) : DetailReviewBodyDocument {
        override val kind = DetailReviewOperationKind.RetireChoice
    }
}
