/*
 * Wraps a private deletion-status link and refuses to construct unless the link passes every check
 * in init.
 */
package com.norsarix.identity

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class DeletionReceipt(val privateUrl: String) {
    init {
        val url = requireNotNull(privateUrl.toHttpUrlOrNull()) { "Invalid private receipt." }
        // Requires HTTPS, no username or password, exactly the path /deletion/status, no query,
        // and a fragment of 64 lowercase hex characters; anything else throws
        // IllegalArgumentException.
        require(
            url.isHttps && url.username.isEmpty() &&
                url.password.isEmpty() && url.encodedPath == "/deletion/status" &&
                url.query == null && url.fragment?.matches(Regex("[0-9a-f]{64}")) == true
        )
    }

    override fun toString() = "DeletionReceipt(redacted)"
}
