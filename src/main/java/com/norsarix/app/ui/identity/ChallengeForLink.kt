/*
 * Requests a challenge with the Link purpose for the given person and returns it paired with the
 * token that was used to obtain it.
 */
package com.norsarix.app.ui.identity

import com.norsarix.identity.IdentityApi
import com.norsarix.identity.IdentityChallenge
import com.norsarix.identity.ProofPurpose

private suspend fun challengeForLink(
    identity: IdentityApi,
    person: String,
    token: String,
): Pair<String, IdentityChallenge> {
    val challenge = identity.challenge(token, ProofPurpose.Link, person)
    return token to challenge
}
