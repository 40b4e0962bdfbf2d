/*
 * Records the source value, exact and proposed results, and rounding and confirmation flags for a
 * unit conversion.
 */
package com.norsarix.app.ai

data class AddCorrectionConversionReview(
    val source: AddCorrectionNumberValue,
    val targetUnit: String,
    val exact: String,
    val proposed: String,
    val rounded: Boolean,
    val requiresConfirmation: Boolean,
)
