/*
 * Holds an id token, an access token and an optional TokenSet; toString hides all three.
 */
package com.norsarix.identity

public class LoginResult internal constructor(
    public val idToken: String,
    public val accessToken: String,
    public val tokens: TokenSet?,
) {
    override fun toString(): String = "LoginResult(redacted)"
}
