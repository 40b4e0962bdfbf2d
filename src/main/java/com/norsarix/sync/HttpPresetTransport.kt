/*
 * Sends preset snapshot and change requests to a single HTTPS origin and translates failures into
 * identity or reconciliation errors. The constructor validates the origin and derives a client
 * that does not follow redirects or retry, with a 30-second call timeout. Both public methods
 * delegate to one generic call. It builds an authenticated request from a PresetEndpoint and runs
 * it on the IO dispatcher. It then reads a bounded body, decodes it with Wire, and either decodes
 * the success payload or maps the failure.
 */
package com.norsarix.sync

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.SignInRequired
import com.norsarix.reconciliation.PresetReceipt
import com.norsarix.reconciliation.PresetRequest
import com.norsarix.reconciliation.PresetSnapshot
import com.norsarix.reconciliation.PresetUpdateRequired
import com.norsarix.reconciliation.Wire
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTPS implementation of [PresetTransport] for one service origin. The
 * caller supplies the authenticated person context for each request.
 */
class HttpPresetTransport(
    origin: String,
    client: OkHttpClient,
) : PresetTransport {
    internal val client: OkHttpClient
    internal val origin: HttpUrl

    constructor(origin: String) : this(origin, OkHttpClient())

    init {
        val parsed = origin.toHttpUrl()
        require(
            parsed.isHttps &&
                parsed.encodedPath == "/" &&
                parsed.username.isEmpty() &&
                parsed.password.isEmpty() &&
                parsed.query == null &&
                parsed.fragment == null
        )
        this.origin = parsed
        // The derived builder leaves the caller's client unchanged; with redirects off, a 3xx
        // reply reaches the non-200 branch below instead of being followed.
        this.client = client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Snapshot sends no payload, so Unit is passed.
     */
    override suspend fun snapshot(authorization: PersonAuthorization): PresetSnapshot =
        call(authorization, PresetEndpoint.Snapshot, Unit)

    override suspend fun change(
        authorization: PersonAuthorization,
        request: PresetRequest,
    ): PresetReceipt = call(authorization, PresetEndpoint.Change, request)

    private suspend fun <Q, R> call(
        authorization: PersonAuthorization,
        endpoint: PresetEndpoint<Q, R>,
        payload: Q,
    ): R = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(endpoint.url(origin))
            .header("Authorization", "Bearer ${authorization.accessToken}")
            .header("X-Inventor-Person", authorization.personId)
            .method(endpoint.method, endpoint.encode(payload))
            .build()
        val response = try {
            // Connection and transport failures during execute surface as ProviderUnavailable.
            client.newCall(request).execute()
        } catch (_: IOException) {
            throw ProviderUnavailable()
        }
        try {
            response.use { completed ->
                if (completed.code == 401) throw SignInRequired()
                // Body cap of 32 × 1024 × 1024 bytes.
                val limit = 33554432
                // Buffers one byte past the limit so an oversized body is detected.
                val body = completed.body?.source()?.let {
                    // Buffers up to 33554433 bytes, so a 33554432-byte body passes and one more
                    // byte is rejected on the size check.
                    it.request(limit.toLong() + 1)
                    it.buffer.readByteArray()
                } ?: ByteArray(0)
                if (body.size > limit) throw ProviderUnavailable()
                // Error responses are decoded too, because the failure kind is read from the wire
                // form; a missing body decodes as an empty array.
                val wire = try {
                    Wire.decode(body)
                } catch (_: Exception) {
                    throw ProviderUnavailable()
                }
                if (completed.code != 200) {
                    // A failure kind counts only with its matching status: PersonDeleted needs 410
                    // and IdentityChanged needs 409, so PersonDeleted with 400 ends as
                    // ProviderUnavailable.
                    when (presetFailure(wire)) {
                        PresetFailure.PersonDeleted -> if (completed.code == 410) throw PersonDeleted()
                        PresetFailure.IdentityChanged -> if (completed.code == 409) throw SignInRequired()
                        PresetFailure.Other -> Unit
                    }
                    throw ProviderUnavailable()
                }
                // PresetUpdateRequired propagates unchanged, while IllegalArgumentException from
                // decoding becomes InvalidPresetResponse.
                try {
                    endpoint.decode(wire)
                } catch (e: PresetUpdateRequired) {
                    throw e
                } catch (_: IllegalArgumentException) {
                    throw InvalidPresetResponse()
                }
            }
        } catch (_: IOException) {
            // I/O errors while reading or closing the response also become ProviderUnavailable.
            throw ProviderUnavailable()
        }
    }

}
