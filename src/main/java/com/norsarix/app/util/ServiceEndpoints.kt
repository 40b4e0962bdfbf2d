package com.norsarix.app.util

import com.norsarix.identity.IdentityConfiguration
import okhttp3.HttpUrl.Companion.toHttpUrl

/** [identity] is the sign-in provider's configuration; without one, cloud identity is off. */
internal class ServiceEndpoints(
    apiOrigin: String,
    feedbackOrigin: String,
    val identity: IdentityConfiguration? = null,
) {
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
        /** The setting: endpoints that replace the built-in ones in this process, or null. */
        @Volatile
        var configured: ServiceEndpoints? = null

        /**
         * A getter, so each access builds and validates a new instance unless [configured] is set.
         */
        val builtIn: ServiceEndpoints
            get() = configured ?:
                ServiceEndpoints(
                    apiOrigin = "https://api-dev.example",
                    feedbackOrigin = "http://127.0.0.1:8001",
                )
    }
}
