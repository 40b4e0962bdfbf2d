/*
 * AI result in two shapes, bare suggestions or suggestions placed under a parent, each carrying
 * the Setup it came from.
 */
package com.norsarix.app.ai

import com.norsarix.reconciliation.Setup

sealed interface AiResult {
    val sourceSetup: Setup

    data class Suggestions(val suggestions: List<AiSuggestion>, override val sourceSetup: Setup) : AiResult

    data class Placements(
        val suggestions: List<AiPlacement>,
        override val sourceSetup: Setup,
    ) : AiResult
}
