/*
 * Groups the correction rows for one item and kind. Construction fails if two rows share a source
 * Detail id.
 */
package com.norsarix.reconciliation

data class CorrectionProposal(
    val itemId: String,
    val kindId: String,
    val rows: List<CorrectionProposalRow>,
) {
    init {
        val ids = rows.map { it.source.id }
        require(ids.toSet().size == rows.size) { "Correction proposal repeats a Detail" }
    }
}
