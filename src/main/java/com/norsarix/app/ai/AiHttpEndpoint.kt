/*
 * Builds OkHttp requests for two AI calls and decodes their responses. Each endpoint fixes an HTTP
 * method, a function giving path segments, a function giving the body and a decoder for the
 * response bytes. request() appends the segments under the given origin, adds the bearer token and
 * person headers, and sets the method and body; decode() runs the decoder. Every path starts with
 * api/inventories/<inventory id>/ai. Access is a GET to that path plus access, with no body. Model
 * posts an encoded AiRequest to requests/<action> and decodes with the same action.
 */
package com.norsarix.app.ai

import com.norsarix.identity.PersonAuthorization
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

sealed class AiHttpEndpoint<in Q, out R> private constructor(
    private val method: AiHttpMethod,
    private val segments: (Q) -> List<String>,
    private val body: (Q) -> RequestBody?,
    private val response: (ByteArray) -> R,
) {
    /**
     * Segments are added one at a time with addPathSegment, which encodes each one, so no value
     * can add extra path levels. For example, Access on an origin with path / gives
     * /api/inventories/<id>/ai/access.
     */
    fun request(origin: HttpUrl, authorization: PersonAuthorization, input: Q): Request =
        Request.Builder().url(
            origin.newBuilder().apply { segments(input).forEach { addPathSegment(it) } }.build(),
        ).header(AUTHORIZATION, "$BEARER ${authorization.accessToken}")
            .header(PERSON, authorization.personId)
            .method(method.wireName, body(input))
            .build()

    fun decode(bytes: ByteArray): R = response(bytes)

    data object Access :
        AiHttpEndpoint<AiAccessHttpRequest, AiAccess>(
            AiHttpMethod.Get,
            { base(it.inventory) + ACCESS },
            { null },
            AiHttpCodec::decodeAccess,
        )

    /**
     * The same action picks the URL segment and the result decoder, so the two always match.
     */
    class Model(action: AiAction) :
        AiHttpEndpoint<AiModelHttpRequest, AiResult>(
            AiHttpMethod.Post,
            { base(it.inventory) + REQUESTS + segment(action) },
            {
                // AiJson.encode parses its own output again, so a request body that fails AiJson's
                // checks throws here before anything is sent.
                AiJson.encode(AiHttpCodec.encodeRequest(it.request)).toByteArray().toRequestBody(JSON_MEDIA)
            },
            { bytes -> AiHttpCodec.decodeResult(action, bytes) },
        )

    private enum class AiHttpMethod(val wireName: String) {
        Get("GET"),
        Post("POST"),
    }

    companion object {
        private const val API = "api"
        private const val INVENTORIES = "inventories"
        private const val AI = "ai"
        private const val ACCESS = "access"
        private const val REQUESTS = "requests"
        private const val AUTHORIZATION = "Authorization"
        private const val BEARER = "Bearer"
        private const val PERSON = "X-Inventor-Person"
        private val JSON_MEDIA = "application/json".toMediaType()
        private fun base(inventory: AiInventoryId) =
            listOf(API, INVENTORIES, inventory.value, AI)

        /**
         * This when is used as a value, so it must cover every AiAction; adding an action means
         * adding its segment here.
         */
        private fun segment(action: AiAction) =
            when (action) {
                AiAction.Analyze -> "analyze"; AiAction.Placement -> "placement"
                AiAction.Refine -> "refine"; AiAction.Crop -> "crop"
            }
    }
}
