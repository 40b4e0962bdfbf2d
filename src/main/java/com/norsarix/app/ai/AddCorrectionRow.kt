/*
 * Wraps a retained source detail with label, display text, optional quantity, choices and
 * candidates.
 */
package com.norsarix.app.ai

data class AddCorrectionRow(
    val source: RetainedItemDetail,
    val label: String,
    val display: String,
    val quantity: String?,
    val choices: List<RetainedChoiceOption>,
    val candidates: List<AddCorrectionCandidate>
)
