/*
 * Bundles an item's current filing problem, its issue list and destination summaries; construction
 * throws IllegalArgumentException when two issues share an itemId or two destinations share an id.
 */
package com.norsarix.reconciliation

data class CorrectionFilingProjection(
    val itemId: String,
    val currentProblem: CorrectionFilingProblem?,
    val issues: List<CorrectionFilingIssue>,
    val destinations: List<LocationReviewSummary>,
) {
    init {
        require(issues.map(CorrectionFilingIssue::itemId).toSet().size == issues.size) {
            "Correction filing projection repeats an Item issue"
        }
        require(destinations.map(LocationReviewSummary::id).toSet().size == destinations.size) {
            "Correction filing projection repeats a destination"
        }
    }
}
