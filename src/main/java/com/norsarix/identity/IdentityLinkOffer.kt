/*
 * Carries a link attempt's id, an identity and a challenge id; only this module can construct it.
 */
package com.norsarix.identity

public class IdentityLinkOffer internal constructor(
    public val attemptId: String,
    internal val challengeId: String,
    public val identity: IdentityKey,
)
