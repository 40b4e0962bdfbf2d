package com.norsarix.app.ui.correction

import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.app.ai.RetainedPhoto

/** One Item of a correction Inventory, with where it is filed and what it holds. */
data class CorrectionItem(
    val id: String,
    val name: String,
    val description: String,
    val kindId: String,
    val ownerId: String,
    val filing: CorrectionFiling,
    val partOf: String?,
    val details: List<RetainedItemDetail>,
    val photos: List<RetainedPhoto>,
)
