/*
 * Holds one retained detail's proposed correction: its label, display text, optional quantity,
 * choice options, default mapping and candidate corrections.
 */
package com.norsarix.app.ui.correction

import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.reconciliation.ChoiceOption

data class CorrectionProposalRow(
    val source: RetainedItemDetail,
    val label: String,
    val display: String,
    val quantity: String?,
    val choices: List<ChoiceOption>,
    val defaultMapping: CorrectionMapping,
    val candidates: List<CorrectionCandidate>,
)
