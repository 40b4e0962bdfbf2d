/*
 * Pairs a deletion review with its identity challenge and both tokens, and toString keeps all four
 * fields out of logs.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmedPersonDeletion(
    val review: PersonDeletionReview,
    val challenge: IdentityChallenge,
    val accessToken: String,
    val idToken: String
) {
    override fun toString() = "ConfirmedPersonDeletion(redacted)"
}
