package com.norsarix.reconciliation

/**
 * An open quantity-unit conversion review on the detail rail: the target
 * unit, the declared decimal places, and the review itself.
 */
data class DetailConversion(
    val targetUnit: String,
    val places: Int,
    val review: ConversionReview,
)
