/*
 * Decodes a challenge from a JSON body with snake_case timestamp keys, and converts it to an
 * IdentityChallenge only after checking its timestamps and nonce length.
 */
package com.norsarix.identity.http

import com.norsarix.identity.IdentityChallenge
import com.norsarix.identity.ProviderUnavailable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChallengeResponse(
    val id: String,
    val nonce: String,
    @SerialName("created_at")
    @Serializable(StrictSeconds::class)
    val createdAt: Long,
    @SerialName("expires_at")
    @Serializable(StrictSeconds::class)
    val expiresAt: Long
) {
    /**
     * Expiry must come strictly after creation and the nonce needs at least 32 characters; for
     * example, createdAt 100 with expiresAt 100, or a 31-character nonce, raises
     * ProviderUnavailable.
     */
    fun toModel() = if (expiresAt <= createdAt || nonce.length < 32) {
        throw ProviderUnavailable()
    } else {
        IdentityChallenge(responseId(id), nonce, createdAt, expiresAt)
    }
}
