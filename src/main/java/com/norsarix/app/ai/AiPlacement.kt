/*
 * Pairs an AiSuggestion with the parent id and path it sits under.
 */
package com.norsarix.app.ai

data class AiPlacement(
    val parentId: String?,
    val parentPath: String,
    val item: AiSuggestion,
)
