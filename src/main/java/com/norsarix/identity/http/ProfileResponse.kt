/*
 * Decodes a profile and maps it to PersonProfile, throwing ProviderUnavailable unless the
 * converted bindings hold exactly one current entry and no repeated issuer-subject pair.
 */
package com.norsarix.identity.http

import com.norsarix.identity.PersonProfile
import com.norsarix.identity.ProviderUnavailable
import kotlinx.serialization.Serializable

@Serializable
internal class ProfileResponse(
    val person: PersonResponse,
    val identities: List<BindingResponse>,
) {
    fun toModel(): PersonProfile {
        val identities = this.identities.map { it.toModel() }
        val current = identities.count { it.current }
        // Three bindings with two sharing a pair give 2 distinct, not 3.
        val stable = identities.distinctBy { it.issuer to it.subject }.size == identities.size
        if (current != 1 || !stable) throw ProviderUnavailable()
        return PersonProfile(person = this.person.toModel(), identities = identities)
    }
}
