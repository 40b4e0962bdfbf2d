/*
 * Serializable person record whose display name is encoded under the key display_name.
 */
package com.norsarix.identity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PersonIdentity(
    val id: String,
    @SerialName("display_name") val displayName: String,
)
