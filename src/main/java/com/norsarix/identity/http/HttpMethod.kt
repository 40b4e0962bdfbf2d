package com.norsarix.identity.http

/**
 * The closed set of methods the chassis issues. [wire] is the method string
 * as sent on the wire.
 *
 * Deliberately an enum of its own rather than an HTTP engine's type, so that
 * no engine's type appears in the chassis's signatures.
 */
public enum class HttpMethod(public val wire: String) {
    /**
     * The wire strings are uppercase because HTTP method tokens are case-sensitive.
     */
    Get("GET"),
    Post("POST"),
    Patch("PATCH")
}
