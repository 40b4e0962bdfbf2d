/*
 * Holds one identity flow in progress as a serializable record; only id and challenge are
 * required, and every other field defaults to null or false.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
data class PendingIdentity(
    val id: String,
    val challenge: IdentityChallenge,
    val tokens: TokenSet? = null,
    val proof: String? = null,
    val preview: IdentityDiscovery? = null,
    val establishment: IdentityEstablishment? = null,
    val person: PersonIdentity? = null,
    val rejected: Boolean = false,
    val renewingPersonId: String? = null,
    val separateIdentity: IdentityKey? = null,
    val linkChallenge: IdentityChallenge? = null,
    val link: InitialLinkIntent? = null,
    val authenticationRequired: Boolean = false,
    val deletedPersonId: String? = null,
) {
    /**
     * Replaces the generated toString so printing or logging this record never shows tokens, proof
     * or any other field value.
     */
    override fun toString() = "PendingIdentity(redacted)"
}
