/*
 * Serializable state of a deletion request: its phase, plus an optional confirmation, receipt and
 * cancellation token.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
data class StoredPersonDeletion(
    val reviewId: String,
    val personId: String,
    val phase: DeletionRequestPhase,
    val pending: ConfirmedPersonDeletion? = null,
    val receiptUrl: String? = null,
    val cancellationAccessToken: String? = null,
) {
    /**
     * Keeps field values, such as the token, out of printed text.
     */
    override fun toString() = "StoredPersonDeletion(redacted)"
}
