/*
 * Serializable holder for an optional person, an optional identity key defaulting to null, and a
 * link-candidate flag.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
data class IdentityDiscovery(
    val person: PersonIdentity?,
    val linkCandidate: Boolean,
    val identity: IdentityKey? = null,
)
