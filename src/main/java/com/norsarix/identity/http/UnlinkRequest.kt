/*
 * Request body that carries a challenge id, the kept id_token proof and the subject to remove,
 * under snake_case JSON names.
 */
package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class UnlinkRequest(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("kept_id_token") val keptProof: String,
    @SerialName("remove_subject") val removeSubject: String
)
