/*
 * Holds a number's conversion to a target unit, with exact and proposed text.
 */
package com.norsarix.reconciliation

data class ConversionReview(
    val source: DetailValue.Number,
    val targetUnit: String,
    val exact: String,
    val proposed: String,
    val rounded: Boolean,
    val requiresConfirmation: Boolean,
)
