/*
 * Supplies the body codecs that endpoints pair with: a JSON request-body encoder, a JSON response
 * decoder, and a check for responses that must be empty.
 */
@file:JvmName("IdentityEndpointKt")

package com.norsarix.identity.http

import com.norsarix.identity.ProviderUnavailable

import kotlinx.serialization.KSerializer

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal fun <T : Any> jsonBody(serializer: KSerializer<T>): (T) -> RequestBody = { value ->
    identityJson.encodeToString(serializer, value)
        .toRequestBody("application/json".toMediaType())
}

internal fun <T : Any> jsonResponse(serializer: KSerializer<T>): (ByteArray) -> T = { bytes ->
    decodeIdentityResponse(serializer, bytes)
}

internal fun emptyResponse(bytes: ByteArray) {
    // Any byte on a no-content response is treated as a provider failure rather than ignored.
    if (bytes.isNotEmpty()) throw ProviderUnavailable()
}
