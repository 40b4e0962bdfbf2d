/*
 * Decodes a provider's identity discovery result and converts it to the domain model, rejecting an
 * inconsistent combination with ProviderUnavailable.
 */
package com.norsarix.identity.http

import com.norsarix.identity.IdentityDiscovery
import com.norsarix.identity.ProviderUnavailable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class DiscoveryResponse(
    val person: PersonResponse?,
    @SerialName("link_candidate")
    @Serializable(with = StrictBoolean::class)
    val linkCandidate: Boolean,
    val identity: LoginResponse,
) {
    fun toModel(): IdentityDiscovery {
        // A found person cannot also be a link candidate; either alone, or neither, passes.
        if (person != null && linkCandidate) throw ProviderUnavailable()
        return IdentityDiscovery(person?.toModel(), linkCandidate, identity.toModel())
    }
}
