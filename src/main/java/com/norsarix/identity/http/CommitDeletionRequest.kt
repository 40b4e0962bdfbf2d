/*
 * Serializable JSON body for committing a deletion, whose proof field is written under the
 * id_token key.
 */
package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class CommitDeletionRequest(
    @SerialName("challenge_id")
    val challengeId: String,
    @SerialName("id_token")
    val proof: String,
    @SerialName("expected_person_id")
    val expectedPersonId: String,
    @SerialName("review_id")
    val reviewId: String,
    val confirmed: Boolean
)
