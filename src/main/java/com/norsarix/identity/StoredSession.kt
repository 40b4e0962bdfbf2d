package com.norsarix.identity

import kotlinx.serialization.Serializable

/**
 * Stored session metadata: the person id, its token set and the time of the last renewal.
 *
 * [phase] is the last-known authorization phase, persisted alongside the tokens. Attachment /
 * authentication reference ids also live here.
 */
@Serializable
data class StoredSession(
    val personId: String,
    val tokens: TokenSet,
    val lastRenewal: Long,
    val phase: AuthorizationState = AuthorizationState.Available,
    val revocationId: String? = null,
    val attachmentId: String? = null,
    val authenticationId: String? = null,
) {
    // The default toString MUST NOT render the tokens.
    override fun toString(): String = "StoredSession(redacted)"
}
