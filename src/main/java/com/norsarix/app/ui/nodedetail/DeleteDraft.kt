package com.norsarix.app.ui.nodedetail

import com.norsarix.reconciliation.DeleteReview

/**
 * Decoding rejects attempted drafts lacking a review, or reviews for other items.
 */
data class DeleteDraft(
    val itemId: String,
    val review: DeleteReview? = null,
    val attempted: Boolean = false,
    /** Set by the person on the review; it is not saved, so a restored review asks again. */
    val acknowledgeDeletion: Boolean = false,
) {
    val loaded: Boolean get() = review != null
}
