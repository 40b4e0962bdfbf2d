/*
 * Request body that carries a challenge id, an id_token proof and the expected person id,
 * serialized under snake_case JSON names.
 */
package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class ReviewDeletionRequest(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("id_token") val proof: String,
    @SerialName("expected_person_id") val expectedPersonId: String
)
