/*
 * Wraps an Auth0 NetworkingClient, DefaultClient unless another is given, so each request runs
 * inside ClientTelemetry.observeHttp and reaches the delegate without tracing or session headers.
 * The method and parameters pass through unchanged.
 */
package com.norsarix.app.identity

import com.auth0.android.request.DefaultClient
import com.auth0.android.request.NetworkingClient
import com.auth0.android.request.RequestOptions
import com.auth0.android.request.ServerResponse
import com.norsarix.app.telemetry.ClientTelemetry
import okhttp3.HttpUrl.Companion.toHttpUrl

class Auth0Diagnostics(
    private val telemetry: ClientTelemetry,
    private val network: NetworkingClient = DefaultClient()
) : NetworkingClient {
    override fun load(url: String, options: RequestOptions): ServerResponse {
        // Copy the request without tracing and session headers.
        val safeOptions = RequestOptions(options.method).apply {
            parameters.putAll(options.parameters)
            // Names are matched ignoring case, so a header sent as TRACEPARENT is dropped too.
            headers.putAll(
                options.headers.filterKeys { name ->
                    listOf("traceparent", "tracestate", "baggage", "X-Session-Id").none { it.equals(name, ignoreCase = true) }
                }
            )
        }
        // toHttpUrl throws on a malformed URL before the delegate is called, and
        // ServerResponse::statusCode is handed over so the status can be read from the response.
        return telemetry.observeHttp(options.method.toString(), url.toHttpUrl(), ServerResponse::statusCode) {
            network.load(url, safeOptions)
        }
    }
}
