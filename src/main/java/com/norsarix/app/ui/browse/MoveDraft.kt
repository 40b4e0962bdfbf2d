package com.norsarix.app.ui.browse

import com.norsarix.reconciliation.MoveOptions
import com.norsarix.reconciliation.MoveReview

/** A saved Move selection with its optional review and whether it was already attempted. */
data class MoveDraft(
    val itemIds: List<String>,
    val options: MoveOptions? = null,
    val review: MoveReview? = null,
    val attempted: Boolean = false,
)
