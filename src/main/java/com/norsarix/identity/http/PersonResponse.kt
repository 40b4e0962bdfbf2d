/*
 * Decodes a person whose name arrives under display_name and maps it to PersonIdentity, passing id
 * through responseId.
 */
package com.norsarix.identity.http

import com.norsarix.identity.PersonIdentity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PersonResponse(
    val id: String,
    @SerialName("display_name") val displayName: String,
) {
    fun toModel(): PersonIdentity =
        PersonIdentity(id = responseId(id), displayName = displayName)
}
