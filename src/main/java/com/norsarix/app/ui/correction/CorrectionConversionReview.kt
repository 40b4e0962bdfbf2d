package com.norsarix.app.ui.correction

/** Quantity facts recorded when a correction conversion is reviewed. */
data class CorrectionConversionReview(
    val source: CorrectionNumberValue,
    val targetUnit: String,
    val exact: String,
    val proposed: String,
    val rounded: Boolean,
    val requiresConfirmation: Boolean,
)
