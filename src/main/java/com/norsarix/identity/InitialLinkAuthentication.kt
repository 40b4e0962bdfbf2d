/*
 * Pairs an IdentityLinkOffer with an IdentityChallenge; only this module can construct it.
 */
package com.norsarix.identity

public class InitialLinkAuthentication internal constructor(
    public val offer: IdentityLinkOffer,
    public val challenge: IdentityChallenge,
)
