/*
 * Decodes a provider's identity-binding JSON, where verified_email may be null, and converts it
 * into a BoundIdentity through toModel.
 */
package com.norsarix.identity.http

import com.norsarix.identity.BoundIdentity
import com.norsarix.identity.ProviderUnavailable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class BindingResponse(
    val issuer: String,
    val subject: String,
    @SerialName("verified_email") val verifiedEmail: String?,
    @Serializable(with = StrictBoolean::class) val current: Boolean,
) {
    @Throws(ProviderUnavailable::class)
    fun toModel(): BoundIdentity {
        // A blank issuer or subject is reported as ProviderUnavailable rather than returned as a
        // model.
        if (issuer.isBlank() || subject.isBlank()) throw ProviderUnavailable()
        return BoundIdentity(issuer, subject, verifiedEmail, current)
    }
}
