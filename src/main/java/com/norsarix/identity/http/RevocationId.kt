/*
 * Wraps a revocation identifier string; construction throws IllegalArgumentException unless
 * validIdentifier accepts the value.
 */
package com.norsarix.identity.http

@JvmInline
internal value class RevocationId(val value: String) {
    init {
        require(validIdentifier(value))
    }
}
