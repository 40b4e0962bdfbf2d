/*
 * Holds one correction session's state: the repository draft handle, loaded draft data, the
 * current page and selection, busy and error flags, and the kind group being remapped.
 */
package com.norsarix.app.ui.correction

data class CorrectionState(
    val handle: String? = null,
    val draft: CorrectionDraft? = null,
    val proposals: CorrectionProposals? = null,
    val review: CorrectionReview? = null,
    val page: CorrectionPage = CorrectionPage.Item,
    val itemId: String? = null,
    val detailId: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val filing: CorrectionFilingOptions? = null,
    val kindGroup: String? = null,
)
