/*
 * Holds where a correction flow stands; defaults to Item page, nothing selected.
 */
package com.norsarix.app.ui.correction

internal data class CorrectionRecoveryState(
    val handle: String? = null,
    val page: CorrectionPage = CorrectionPage.Item,
    val itemId: String? = null,
    val detailId: String? = null,
    val kindGroup: String? = null,
)
