/*
 * Sends identity endpoint calls through OkHttp to one HTTPS origin and maps each response to a
 * decoded result or an identity exception. execute builds the request from the endpoint and
 * authorization, reads a size-bounded body, classifies failure statuses, and decodes only on the
 * endpoint's exact success status. receipt turns an accepted deletion response into a status URL
 * on the same origin.
 */
package com.norsarix.identity.http

import com.norsarix.identity.DeletionReceipt
import com.norsarix.identity.IdentityConflict
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.RevocationNotStarted
import com.norsarix.identity.SignInRequired

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class IdentityHttp(baseUrl: String, client: OkHttpClient) {
    private val origin = baseUrl.toHttpUrl()

    // Redirects and silent retries are disabled; each call is bounded to 20 seconds.
    private val client = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    init {
        // The origin must be a bare HTTPS root with no user info, query or fragment, so endpoint
        // segments and the receipt path append directly; otherwise construction throws
        // IllegalArgumentException.
        require(origin.isHttps && origin.encodedPath == "/" &&
            origin.username.isEmpty() && origin.password.isEmpty() &&
            origin.query == null && origin.fragment == null)
    }

    // Success is decoded exactly; every non-success response is classified to an
    // identity outcome, and transport or decoding failures become ProviderUnavailable.
    internal suspend fun <Q : Any, R : Any> execute(
        endpoint: IdentityEndpoint<Q, R>,
        body: Q,
        authorization: IdentityAuthorization
    ): R = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(endpoint.url(origin))
            .apply { authorization.applyTo(this) }
            .method(endpoint.method.wire, endpoint.encode(body))
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.code == 401) throw SignInRequired()
                if (response.code == 409) throw IdentityConflict()
                val bytes = response.body?.source()?.run {
                    // One byte past the limit is requested; if the buffer then holds more than
                    // 65536 bytes the body is too large, while a shorter body simply ends and the
                    // buffer holds all of it.
                    request(MAX_RESPONSE_BYTES + 1)
                    if (buffer.size > MAX_RESPONSE_BYTES) throw ProviderUnavailable()
                    buffer.readByteArray()
                } ?: ByteArray(0)
                if (!response.isSuccessful) {
                    // Only 410 and 404 bodies are parsed for a failure code; a malformed body
                    // throws SerializationException, which the catch below turns into
                    // ProviderUnavailable.
                    if (response.code == 410 || response.code == 404) {
                        val code = decodeIdentityResponse(FailureResponse.serializer(), bytes).code
                        if (response.code == 410 && code == FailureCode.PersonDeleted) {
                            throw PersonDeleted(authorization.expectedPerson)
                        }
                        if (response.code == 404 && code == FailureCode.RevocationNotStarted) {
                            throw RevocationNotStarted()
                        }
                    }
                    throw ProviderUnavailable()
                }
                // A 2xx other than the endpoint's own status, such as 200 where Unlink expects
                // 204, counts as a provider failure.
                if (response.code != endpoint.successStatus) throw ProviderUnavailable()
                endpoint.decode(bytes)
            }
        } catch (e: IOException) {
            throw ProviderUnavailable()
        } catch (e: SerializationException) {
            throw ProviderUnavailable()
        }
    }

    // Only a receipt path of the fixed shape is accepted; its fragment is carried
    // into the deletion status URL.
    fun receipt(response: DeletionAcceptedResponse): DeletionReceipt {
        val path = response.receiptPath
        // The whole string must match: /deletion/status# followed by exactly 64 lowercase hex
        // characters; only the part after '#' is reused.
        if (!RECEIPT_PATH.matches(path)) throw ProviderUnavailable()
        return DeletionReceipt(
            origin.newBuilder()
                .addPathSegment("deletion")
                .addPathSegment("status")
                .fragment(path.substringAfter('#'))
                .build()
                .toString()
        )
    }
    private companion object {
        // Bounds how much of a response body is read before decoding.
        const val MAX_RESPONSE_BYTES = 65536L
        val RECEIPT_PATH = Regex("/deletion/status#[0-9a-f]{64}")
    }
}
