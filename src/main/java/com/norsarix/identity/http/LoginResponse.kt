/*
 * Login reply carrying issuer and subject. toModel builds an IdentityKey from them and raises
 * ProviderUnavailable if either is blank.
 */
package com.norsarix.identity.http

import com.norsarix.identity.IdentityKey
import com.norsarix.identity.ProviderUnavailable

import kotlinx.serialization.Serializable

@Serializable
internal class LoginResponse(
    val issuer: String,
    val subject: String,
) {
    @Throws(ProviderUnavailable::class)
    fun toModel(): IdentityKey = IdentityKey(
        if (issuer.isBlank() || subject.isBlank()) throw ProviderUnavailable() else issuer,
        subject,
    )
}
