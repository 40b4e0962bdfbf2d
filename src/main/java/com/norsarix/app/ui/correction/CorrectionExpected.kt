/*
 * Item kind, filing and details that a repair requires its source Item to match.
 */
package com.norsarix.app.ui.correction

import com.norsarix.app.ai.RetainedItemDetail

data class CorrectionExpected(
    val kindId: String,
    val filing: CorrectionFiling,
    val details: List<RetainedItemDetail>,
)
