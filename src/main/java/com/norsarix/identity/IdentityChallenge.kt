package com.norsarix.identity

import kotlinx.serialization.Serializable

/**
 * A proof challenge: its id, the nonce the sign-in must carry, and its lifetime in epoch seconds.
 */
@Serializable
data class IdentityChallenge(
    val id: String,
    val nonce: String,
    val createdAt: Long,
    val expiresAt: Long,
)
