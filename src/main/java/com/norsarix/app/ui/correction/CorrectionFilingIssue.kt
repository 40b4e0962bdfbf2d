package com.norsarix.app.ui.correction

/**
 * Pairs one refusal code with the Item it applies to.
 */
data class CorrectionFilingIssue(
    val itemId: String,
    val problem: CorrectionFilingCode,
)
