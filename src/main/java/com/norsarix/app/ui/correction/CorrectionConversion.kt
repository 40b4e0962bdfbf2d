package com.norsarix.app.ui.correction

/** Translation of a correction value to a target unit, with its review. */
data class CorrectionConversion(
    val targetUnit: String,
    val places: Int,
    val review: CorrectionConversionReview,
) {
    init {
        require(places in 0..30) { "Use 0–30 decimal places" }
        // The review must cover the same target unit as this conversion.
        require(review.targetUnit == targetUnit) { "Conversion targets disagree" }
    }
}
