/*
 * Requests a Link challenge with the saved record's required access token.
 */
package com.norsarix.identity

internal suspend fun ProvisionalSignIn.runStartLinkChallenge(saved: PendingIdentity): IdentityChallenge =
    api.challenge(checkNotNull(saved.tokens).accessToken, ProofPurpose.Link)
