package com.norsarix.app.ai

// A fresh identification has no history and no follow-up message.
data class AiRequest(
    val imageBase64: String,
    val parentId: String?,
    val history: List<AiTurn> = emptyList(),
    val message: String? = null,
)
