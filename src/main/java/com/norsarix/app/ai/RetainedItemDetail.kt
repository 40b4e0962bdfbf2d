package com.norsarix.app.ai

data class RetainedItemDetail(
    val id: String,
    val definitionId: String?,
    val label: String?,
    val value: RetainedDetailValue,
    val choices: List<RetainedChoiceOption>?,
) {
    init {
        // Ids must be exactly 32 lowercase hex characters; uppercase or dashed forms throw
        // IllegalArgumentException.
        require(id.matches(Regex("[0-9a-f]{32}"))) { "Invalid retained Detail identity" }
        require(definitionId == null || definitionId.matches(Regex("[0-9a-f]{32}"))) { "Invalid retained Definition identity" }
        // A detail either refers to a definition or carries its own label, never both or neither.
        require((definitionId == null) == (label != null)) { "Retained Detail origin is ambiguous" }
    }
}
