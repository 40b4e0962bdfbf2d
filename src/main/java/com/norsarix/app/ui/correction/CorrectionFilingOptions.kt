package com.norsarix.app.ui.correction

/** Filing options for an Item; destination Item ids must be unique. */
data class CorrectionFilingOptions(
    val itemId: String,
    val currentProblem: CorrectionFilingCode?,
    val issues: List<CorrectionFilingIssue>,
    val destinations: List<CorrectionDestination>,
) {
    init {
        // Duplicate destination ids throw IllegalArgumentException when the options are
        // constructed.
        require(destinations.map { it.itemId }.toSet().size == destinations.size) {
            "Correction destinations must be unique"
        }
    }

    /**
     * Always false when destinations is empty.
     */
    fun accepts(itemId: String?): Boolean = destinations.any { it.itemId == itemId }
}
