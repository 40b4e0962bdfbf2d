/*
 * Holds an issuer and subject pair with an optional verified email and a current flag.
 */
package com.norsarix.identity

data class BoundIdentity(
    val issuer: String,
    val subject: String,
    val verifiedEmail: String?,
    val current: Boolean,
)
