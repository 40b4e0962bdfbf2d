/*
 * Each endpoint pairs fixed path segments with an encoder and a response decoder. prepare POSTs a
 * batch as one JSON array to the origin plus those segments and returns the request with its
 * decoder. matches recognizes that same path.
 */
package com.norsarix.app.telemetry

import com.google.gson.JsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Declares a telemetry endpoint, its payload codec, and its upload response decoder. */
sealed class TelemetryEndpoint<E, R>(
    private val segments: List<String>,
    private val encode: (E) -> JsonObject,
    private val decode: (Response) -> R
) {
    object Analytics : TelemetryEndpoint<AnalyticsEvent, TelemetryUploadResult>(
        listOf("api", "analytics"), AnalyticsCodec::encode, ::uploadResult
    )

    object Diagnostics : TelemetryEndpoint<DiagnosticEvent, TelemetryUploadResult>(
        listOf("api", "traces"), DiagnosticCodec::encode, ::uploadResult
    )

    private fun url(origin: HttpUrl): HttpUrl =
        origin.newBuilder().apply {
            segments.forEach { addPathSegment(it) }
        }.build()

    fun matches(origin: HttpUrl, candidate: HttpUrl): Boolean = candidate.encodedPath == url(origin).encodedPath

    fun prepare(origin: HttpUrl, events: List<E>): TelemetryRequest<R> {
        val request = Request.Builder()
            .url(url(origin))
            .post(TelemetryJson.array(events, encode).toString().toRequestBody("application/json".toMediaType()))
            .build()
        return TelemetryRequest(request, decode)
    }
}
