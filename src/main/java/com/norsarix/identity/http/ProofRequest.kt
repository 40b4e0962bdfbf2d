/*
 * Serializes a proof submission, sending challengeId as challenge_id and the proof as id_token.
 */
package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ProofRequest(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("id_token") val proof: String,
)
