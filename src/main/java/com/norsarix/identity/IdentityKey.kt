/*
 * Serializable pair of issuer and subject whose toString hides both values.
 */
package com.norsarix.identity

import kotlinx.serialization.Serializable

@Serializable
public data class IdentityKey(
    public val issuer: String,
    public val subject: String,
) {
    override fun toString(): String = "IdentityKey(redacted)"
}
