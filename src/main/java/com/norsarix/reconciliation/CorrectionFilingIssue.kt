/*
 * Records one filing problem found for the item with the given id.
 */
package com.norsarix.reconciliation

data class CorrectionFilingIssue(
    val itemId: String,
    val problem: CorrectionFilingProblem,
)
