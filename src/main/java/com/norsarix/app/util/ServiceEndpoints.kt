package com.norsarix.app.util

import okhttp3.HttpUrl.Companion.toHttpUrl

internal class ServiceEndpoints(apiOrigin: String, feedbackOrigin: String) {
    val apiOrigin: String = origin(apiOrigin)
    val feedbackOrigin: String = origin(feedbackOrigin)

    // Accepts a bare origin only (no path, credentials, query or fragment) and drops the trailing slash.
    private fun origin(value: String): String {
        // Throws IllegalArgumentException for a malformed URL or a scheme other than http or
        // https.
        val url = value.toHttpUrl()
        require(
            url.encodedPath == "/" &&
                url.username.isEmpty() &&
                url.password.isEmpty() &&
                url.query == null &&
                url.fragment == null,
        )
        return url.toString().trimEnd('/')
    }

    companion object {
        /**
         * A getter, so each access builds and validates a new instance.
         */
        val builtIn: ServiceEndpoints
            get() =
                ServiceEndpoints(
                    apiOrigin = "https://api-dev.example",
                    feedbackOrigin = "http://127.0.0.1:8001",
                )
    }
}
