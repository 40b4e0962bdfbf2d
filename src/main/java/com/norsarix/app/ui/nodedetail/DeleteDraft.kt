package com.norsarix.app.ui.nodedetail

import com.norsarix.reconciliation.DeleteReview

/**
 * Decoding rejects attempted drafts lacking a review, or reviews for other items.
 */
data class DeleteDraft(
    val itemId: String,
    val review: DeleteReview? = null,
    val attempted: Boolean = false,
)
