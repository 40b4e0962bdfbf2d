package com.norsarix.identity.http

/**
 * On whose behalf a request is made.
 *
 * [Anonymous] sends no identity. [Authenticated] carries an ID-Token bearer,
 * and optionally the identifier of the person that token is expected to
 * name, which is sent alongside it.
 */
public sealed class IdentityAuthorization private constructor(
    public val expectedPerson: String?,
) {
    /**
     * Each subclass sets its own headers on the builder, and Anonymous sets none.
     */
    public abstract fun applyTo(request: okhttp3.Request.Builder)

    /** No identity held: no header is sent. */
    public object Anonymous : IdentityAuthorization(expectedPerson = null) {
        override fun applyTo(request: okhttp3.Request.Builder) = Unit
    }

    /**
     * A signed-in identity. [token] is the raw ID-Token bearer.
     * [expectedPerson], when set, must be a valid identifier and is sent in
     * the `X-Inventor-Person` header.
     */
    public class Authenticated(
        private val token: String,
        expectedPerson: String? = null,
    ) : IdentityAuthorization(expectedPerson) {
        init {
            if (expectedPerson != null) {
                // An invalid expectedPerson fails here with IllegalArgumentException, before any
                // request is built.
                require(validIdentifier(expectedPerson))
            }
        }

        override fun applyTo(request: okhttp3.Request.Builder) {
            // header() replaces any Authorization value already on the builder rather than adding
            // a second one.
            request.header("Authorization", "Bearer $token")
            val person = expectedPerson
            if (person != null) {
                request.header("X-Inventor-Person", person)
            }
        }
    }
}
