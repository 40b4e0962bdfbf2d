/*
 * One proposed correction for a source Detail, with its label, display text, optional quantity,
 * choices, default mapping and definition candidates.
 */
package com.norsarix.reconciliation

data class CorrectionProposalRow(
    val source: CorrectionSourceDetail,
    val label: String,
    val display: String,
    val quantity: String?,
    val choices: List<ChoiceOption>,
    val defaultMapping: CorrectionDefaultMapping,
    val candidates: List<CorrectionDefinitionCandidate>,
)
