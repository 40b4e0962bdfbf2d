/*
 * Pairs a target unit and 0–30 decimal places with a review whose target unit must match.
 */
package com.norsarix.storage

data class CorrectionConversionDocument(
    val targetUnit: String,
    val places: Int,
    val review: CorrectionConversionReviewDocument,
) {
    init {
        require(places in 0..30) { "Use 0–30 decimal places" }
        require(review.targetUnit == targetUnit) { "Correction conversion targets disagree" }
    }
}
