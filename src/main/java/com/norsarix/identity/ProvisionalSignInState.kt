/*
 * Immutable snapshot of a sign-in in progress: its challenge, an optional discovery preview, and
 * later-stage fields that default to false or null.
 */
package com.norsarix.identity

data class ProvisionalSignInState(
    val id: String,
    val challenge: IdentityChallenge,
    val preview: IdentityDiscovery?,
    val needsAuthentication: Boolean,
    val establishing: Boolean = false,
    val person: PersonIdentity? = null,
    val rejected: Boolean = false,
    val renewingPersonId: String? = null,
    val separateConfirmed: Boolean = false,
    val linking: Boolean = false,
)
