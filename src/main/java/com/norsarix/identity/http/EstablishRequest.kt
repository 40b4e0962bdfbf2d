package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to establish a device: a challenge identifier plus an ID-Token
 * proof.
 *
 * [localPersonId] is optional; it is left out of the encoded body when null.
 */
@Serializable
public class EstablishRequest(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("id_token") val proof: String,
    @SerialName("acknowledge_separate") val acknowledgeSeparate: Boolean,
    @SerialName("local_person_id") val localPersonId: String? = null,
)
