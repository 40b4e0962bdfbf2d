/*
 * Request body pairing an expected person id with a display name.
 */
package com.norsarix.identity.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class NameRequest(
    @SerialName("expected_person_id") val expectedPersonId: String,
    @SerialName("display_name") val displayName: String,
)
