/*
 * Groups a target unit, a places count and the review of the conversion.
 */
package com.norsarix.app.ai

data class AddCorrectionConversion(
    val targetUnit: String,
    val places: Int,
    val review: AddCorrectionConversionReview,
)
