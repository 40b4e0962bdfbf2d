/*
 * Serializable bundle of an identity, a person id, a challenge and two proof strings.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
public data class InitialLinkIntent(
    public val identity: IdentityKey,
    public val personId: String,
    public val challenge: IdentityChallenge,
    public val currentProof: String,
    public val additionalProof: String,
) {
    /**
     * A fixed string keeps the proofs out of logs, while equality still compares every field.
     */
    override fun toString(): String = "InitialLinkIntent(redacted)"
}
