package com.norsarix.identity

import kotlinx.serialization.Serializable

/**
 * Token material, treated as a secret. [toString] is redacted so the tokens cannot leak through
 * interpolation into a log or crash payload.
 */
@Serializable
class TokenSet(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
) {
    // A formatted toString would render the fields; credential material must not appear in
    // any diagnostic, error, crash, or log surface.
    override fun toString(): String = "TokenSet(redacted)"
}
