/*
 * Holds the URL, HTTP method and headers for an object request.
 */
package com.norsarix.sync

import okhttp3.HttpUrl

internal data class ObjectGrant(
    val url: HttpUrl,
    val method: String,
    val headers: Map<String, String>,
)
