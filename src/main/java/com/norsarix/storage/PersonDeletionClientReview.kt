package com.norsarix.storage

/**
 * What deleting the signed-in Person removes from this Client: its local Inventories and its
 * cloud copies. Data class, so a begun admission can be compared with a fresh review.
 */
data class PersonDeletionClientReview(
    val personId: String,
    val signInId: String,
    val local: LocalClientExitReview,
    val cloud: CloudExitReview,
)
