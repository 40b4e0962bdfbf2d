/*
 * Pairs a person id with an access token; toString hides both.
 */
package com.norsarix.identity

public class PersonAuthorization internal constructor(
    public val personId: String,
    public val accessToken: String,
) {
    init {
        // An empty or whitespace-only value throws IllegalArgumentException.
        require(personId.isNotBlank() && accessToken.isNotBlank())
    }

    override fun toString(): String = "PersonAuthorization(redacted)"
}
