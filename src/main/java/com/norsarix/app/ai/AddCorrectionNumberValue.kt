package com.norsarix.app.ai

/**
 * Number kept as a decimal string plus an optional unit identifier.
 */
data class AddCorrectionNumberValue(
    val decimal: String,
    val unit: String?
)
