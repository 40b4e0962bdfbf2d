/*
 * Outcome of a refinement: Ready carries suggestions and Pending carries an optional error, each
 * with a fixed AiRefinementStatus.
 */
package com.norsarix.app.ai

sealed interface AiRefinement {
    val status: AiRefinementStatus

    data class Ready(val result: AiResult.Suggestions) : AiRefinement {
        override val status = AiRefinementStatus.Ready
    }

    data class Pending(val error: String?) : AiRefinement {
        override val status = AiRefinementStatus.NeedsAttention
    }
}
