/*
 * Holds the payload for each detail review action as a closed set of four variants, so an
 * exhaustive when over DetailReviewBody must handle Promote, Retire, RenameChoice and
 * RetireChoice.
 */
package com.norsarix.app.ui.editor

import com.norsarix.reconciliation.DetailDefinition

sealed interface DetailReviewBody {
    /**
     * Pairs the new definition with the source Item and Detail it starts from, plus the per-Item
     * mappings.
     */
    data class Promote(
        val kindId: String,
        val sourceItemId: String,
        val sourceDetailId: String,
        val definition: DetailDefinition,
        val mappings: List<DetailPromotionMapping>,
    ) : DetailReviewBody

    data class Retire(
        val definitionId: String,
        val expectedDefinition: DetailDefinition,
        val values: List<DetailRetirementValue>,
    ) : DetailReviewBody

    data class RenameChoice(val definitionId: String, val choiceId: String, val label: String) : DetailReviewBody
    data class RetireChoice(val definitionId: String, val choiceId: String) : DetailReviewBody
}
