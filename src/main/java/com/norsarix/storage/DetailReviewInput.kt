/*
 * Pairs a detail definition with the review body to apply.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.DetailDefinition

data class DetailReviewInput(
    val definition: DetailDefinition,
    val body: DetailReviewBodyDocument,
)
