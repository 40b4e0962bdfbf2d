package com.norsarix.reconciliation

/**
 * The delete card's state: the inventory, the action id for this intent, the
 * request, and its computed impact.
 */
data class DeleteReview(
    val inventoryId: String,
    /** Identifier for this one delete intent. */
    val actionId: String,
    val request: DeleteRequest,
    val impact: DeleteImpact,
)
