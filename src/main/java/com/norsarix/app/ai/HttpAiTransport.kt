/*
 * Sends the AI access check and model requests over HTTP with OkHttp and turns the response
 * status, together with a failure code decoded from the body, into either a decoded result or an
 * AiFailure, PersonDeleted or SignInRequired outcome. Both public methods delegate to call, which
 * builds the request through an AiHttpEndpoint against the validated origin and runs it blocking
 * on the IO dispatcher. The public methods rethrow the identity outcomes, AiFailure and
 * cancellation unchanged and turn any other exception into AiFailure(Unavailable).
 */
package com.norsarix.app.ai

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.SignInRequired

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class HttpAiTransport(origin: String, private val client: OkHttpClient) : AiTransport {
    /**
     * The default client follows no redirects, does not retry after a connection failure, and
     * limits each whole call to 75 seconds.
     */
    constructor(origin: String) : this(
        origin,
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(75, TimeUnit.SECONDS)
            .build(),
    )

    // Only a bare HTTPS origin without credentials, path, query or fragment is accepted.
    private val origin: HttpUrl =
        origin.toHttpUrl().also {
            require(
                it.isHttps &&
                    it.encodedPath == "/" &&
                    it.username.isEmpty() &&
                    it.password.isEmpty() &&
                    it.query == null &&
                    it.fragment == null,
            )
        }

    private suspend fun <Q : Any, R : Any> call(
        authorization: PersonAuthorization,
        endpoint: AiHttpEndpoint<Q, R>,
        input: Q,
    ): R = withContext(Dispatchers.IO) {
        val request =
            endpoint.request(origin, authorization, input)
        // The response is closed by use on every path; a 401 becomes SignInRequired before the
        // body is read.
        client.newCall(request).execute().use { response ->
            if (response.code == 401) {
                throw SignInRequired()
            }
            // The body limit is 2,097,152 bytes.
            val maximumBodyBytes = 2 * 1024 * 1024
            val body = response.body ?: throw AiFailure(AiAccess.Unavailable)
            val source = body.source()
            // Buffers at most one byte past the limit so oversized bodies are detected.
            source.request((maximumBodyBytes + 1).toLong())
            // If the body is within the limit, the buffer holds all of it; if not, it holds more
            // than the limit.
            val bytes = source.buffer.readByteArray()
            if (bytes.size > maximumBodyBytes) throw AiFailure(AiAccess.Unavailable)
            // The failure code is decoded for every response but only affects 410, 409 and 403.
            val failure = AiHttpCodec.decodeFailure(bytes)
            // A 410 without the PersonDeleted code falls through to the generic failure below and
            // becomes Unavailable.
            if (response.code == 410 && failure == AiFailureCode.PersonDeleted) {
                throw PersonDeleted()
            }
            if (
                response.code == 409 &&
                failure in setOf(AiFailureCode.IdentityConflict, AiFailureCode.IdentityUnbound)
            ) {
                throw SignInRequired()
            }
            // For example, a 403 with EntitlementRequired becomes AiFailure(EntitlementRequired),
            // while a 403 with another code or a 500 becomes Unavailable.
            if (!response.isSuccessful) {
                throw AiFailure(
                    when {
                        response.code == 403 && failure == AiFailureCode.EntitlementRequired ->
                            AiAccess.EntitlementRequired
                        response.code == 403 && failure == AiFailureCode.CloudInventoryRequired ->
                            AiAccess.CloudInventoryRequired
                        else -> AiAccess.Unavailable
                    },
                )
            }
            // Only 2xx responses reach decoding.
            endpoint.decode(bytes)
        }
    }

    /**
     * The catch order matters: CancellationException is itself an Exception, so it must be
     * rethrown before the generic catch. Otherwise a coroutine cancellation would be reported as
     * Unavailable. Network errors, timeouts and decode errors all become AiFailure(Unavailable).
     */
    @Throws(AiFailure::class, PersonDeleted::class, SignInRequired::class)
    override suspend fun access(authorization: PersonAuthorization, inventory: String): AiAccess =
        try {
            call(authorization, AiHttpEndpoint.Access, AiAccessHttpRequest(AiInventoryId(inventory)))
        } catch (failure: SignInRequired) {
            throw failure
        } catch (failure: PersonDeleted) {
            throw failure
        } catch (failure: AiFailure) {
            throw failure
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            throw AiFailure(AiAccess.Unavailable)
        }

    /**
     * Uses the same outcome mapping as access, with the endpoint chosen by action.
     */
    override suspend fun request(
        authorization: PersonAuthorization,
        inventory: String,
        action: AiAction,
        body: AiRequest,
    ): AiResult =
        try {
            call(
                authorization,
                AiHttpEndpoint.Model(action),
                AiModelHttpRequest(AiInventoryId(inventory), body),
            )
        } catch (failure: SignInRequired) {
            throw failure
        } catch (failure: PersonDeleted) {
            throw failure
        } catch (failure: AiFailure) {
            throw failure
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            throw AiFailure(AiAccess.Unavailable)
        }
}
