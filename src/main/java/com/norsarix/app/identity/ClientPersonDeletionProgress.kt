package com.norsarix.app.identity

import com.norsarix.identity.DeletionReceipt
import com.norsarix.storage.LocalClientErasure

/**
 * Local recovery state of a Person deletion. Its string form shows only the
 * phase.
 */
data class ClientPersonDeletionProgress(
    val reviewId: String,
    val personId: String,
    val phase: ClientPersonDeletionPhase,
    val receipt: DeletionReceipt? = null,
    val erasure: LocalClientErasure? = null,
) {
    /**
     * Ids, receipt and erasure stay out of the string form, so logging shows only the phase.
     */
    override fun toString(): String = "ClientPersonDeletionProgress($phase)"
}
