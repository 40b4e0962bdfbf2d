package com.norsarix.app.ai

/**
 * Description may be null; every other field is required.
 */
data class AiSuggestion(
    val name: String,
    val kindId: String,
    val description: String?,
    val attributes: List<AiAttribute>,
    val confidence: Double,
    val reasoning: String,
    val bounds: AiBounds,
)
