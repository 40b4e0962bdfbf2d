/*
 * Link request body whose JSON names map the current and additional proof tokens. The expected
 * additional person id may be left null.
 */
package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class LinkRequest(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("id_token") val currentProof: String,
    @SerialName("additional_id_token") val additionalProof: String,
    @SerialName("expected_additional_person_id") val expectedAdditionalPersonId: String? = null,
)
