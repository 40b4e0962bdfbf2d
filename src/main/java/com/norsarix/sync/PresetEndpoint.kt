/*
 * Defines the two personal-preset HTTP calls, each with its path, HTTP method, body encoder and
 * JSON decoder. url appends the fixed path to a caller-supplied origin, so the caller picks the
 * host and the endpoint fixes the route. Snapshot sends a GET with no body, and Change posts the
 * request as canonical JSON.
 */
package com.norsarix.sync

import com.google.gson.JsonElement
import com.norsarix.reconciliation.PresetCodec
import com.norsarix.reconciliation.PresetReceipt
import com.norsarix.reconciliation.PresetRequest
import com.norsarix.reconciliation.PresetSnapshot
import com.norsarix.reconciliation.Wire
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

sealed class PresetEndpoint<Q, R>(
    private val segments: List<String>,
    val method: String,
    val encode: (Q) -> RequestBody?,
    val decode: (JsonElement) -> R,
) {
    fun url(origin: HttpUrl): HttpUrl = origin.newBuilder().apply {
        segments.forEach(this::addPathSegment)
    }.build()

    object Snapshot : PresetEndpoint<Unit, PresetSnapshot>(
        segments = listOf("api", "personal-presets"),
        method = "GET",
        encode = { null },
        decode = PresetCodec::snapshot,
    )

    object Change : PresetEndpoint<PresetRequest, PresetReceipt>(
        segments = listOf("api", "personal-presets", "changes"),
        method = "POST",
        encode = { value ->
            Wire.canonical(PresetCodec.encode(value)).toRequestBody("application/json".toMediaType())
        },
        decode = PresetCodec::receipt,
    )
}
