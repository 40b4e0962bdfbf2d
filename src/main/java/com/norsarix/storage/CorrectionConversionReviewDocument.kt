/*
 * Holds a conversion's source, exact and proposed results, and rounding and confirmation flags.
 */
package com.norsarix.storage

data class CorrectionConversionReviewDocument(
    val source: CorrectionNumberValueDocument,
    val targetUnit: String,
    val exact: String,
    val proposed: String,
    val rounded: Boolean,
    val requiresConfirmation: Boolean,
)
