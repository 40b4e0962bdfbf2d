package com.norsarix.storage

/**
 * An erasure id paired with the review it covers, persisted by LocalClientErasureCodec.
 */
data class LocalClientErasure(
    val id: String,
    val review: LocalClientExitReview,
)
