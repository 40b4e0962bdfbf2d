package com.norsarix.app.ui.correction

/** The correction proposal for one item, with one row per retained detail. */
data class CorrectionProposal(
    val itemId: String,
    val kindId: String,
    val rows: List<CorrectionProposalRow>,
) {
    /**
     * Throws unless exactly one row's source has this detail ID.
     */
    fun row(detailId: String): CorrectionProposalRow =
        rows.single { it.source.id == detailId }
}
