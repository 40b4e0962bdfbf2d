package com.norsarix.app.ui.correction

/** Correction proposals keyed by item ID. */
data class CorrectionProposals(
    val items: Map<String, CorrectionProposal>,
) {
    /**
     * Throws IllegalArgumentException when itemId has no proposal, so it never returns null.
     */
    fun item(itemId: String): CorrectionProposal =
        requireNotNull(items[itemId]) { "This Item has no correction proposal" }
}
