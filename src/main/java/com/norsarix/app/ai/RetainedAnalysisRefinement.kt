/*
 * Holds a stored AI refinement and maps it to the review-facing AiRefinement. Construction rejects
 * any id that is not 32 lowercase hex characters, and any mismatch between status and result.
 */
package com.norsarix.app.ai

import com.norsarix.reconciliation.Setup

data class RetainedAnalysisRefinement(
    val id: String,
    val request: AiRequest,
    val status: RetainedRefinementStatus,
    val result: AiResult.Suggestions?,
    val error: String?,
    val sourceSetup: Setup,
) {
    init {
        require(IDENTITY.matches(id)) { "Invalid retained refinement identity" }
        // A result is required for Ready and Applied and forbidden otherwise, so checkNotNull in
        // forReview cannot fail.
        require((status in RESULT_STATUSES) == (result != null)) {
            "Retained refinement result does not match its status"
        }
    }

    /**
     * Applied gives null, so nothing is offered for review.
     */
    fun forReview(): AiRefinement? = when (status) {
        RetainedRefinementStatus.Applied -> null
        RetainedRefinementStatus.Pending,
        RetainedRefinementStatus.NeedsAttention -> AiRefinement.Pending(error)
        RetainedRefinementStatus.Ready -> AiRefinement.Ready(checkNotNull(result))
    }

    private companion object {
        val IDENTITY = Regex("[0-9a-f]{32}")
        val RESULT_STATUSES = setOf(
            RetainedRefinementStatus.Ready,
            RetainedRefinementStatus.Applied,
        )
    }
}
