/*
 * Converts object-transfer traffic to and from JSON. begin builds an upload request body.
 * preparation, download and completed parse reply bytes inside admit, so any parsing or validation
 * failure becomes InvalidReplicaResponse. Grants pass through grant, which accepts only HTTPS
 * storage URLs, GET or PUT, a fixed header set and a positive expiry.
 */
package com.norsarix.sync

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.reconciliation.Wire
import okhttp3.HttpUrl.Companion.toHttpUrl

internal object ObjectHttpCodec {
    fun begin(request: ObjectUpload): JsonObject {
        val descriptor = JsonObject().apply {
            addProperty("sha256", request.descriptor.sha256)
            addProperty("byte_length", request.descriptor.byteLength)
            addProperty("media_type", request.descriptor.mediaType)
        }
        val target = JsonObject().apply { addProperty("type", request.target.wire) }
        return JsonObject().apply {
            addProperty("id", request.attempt.id)
            add("descriptor", descriptor)
            add("target", target)
        }
    }

    fun preparation(bytes: ByteArray): ObjectPreparation = admit {
        val body = Wire.decode(bytes).asJsonObject
        // A "pending" reply without a grant object makes grant fail, and admit converts that
        // failure.
        when (text(body, "status")) {
            "pending" -> ObjectPreparation.Pending(grant(body.getAsJsonObject("grant")))
            "complete" -> ObjectPreparation.Complete
            else -> throw InvalidReplicaResponse()
        }
    }

    fun download(bytes: ByteArray): ObjectGrant = admit {
        grant(Wire.decode(bytes).asJsonObject)
    }

    fun completed(bytes: ByteArray) = admit {
        val body = Wire.decode(bytes).asJsonObject
        // The reply must be exactly {"photo": null}; an extra key or a non-null photo is rejected.
        if (body.keySet() != setOf("photo") || !body["photo"].isJsonNull) throw InvalidReplicaResponse()
    }

    private fun grant(value: JsonObject): ObjectGrant {
        val url = text(value, "url").toHttpUrl()
        val cloudflare = Regex("[0-9a-f]{32}\\.r2\\.cloudflarestorage\\.com")
        // Port 443 passes whether it is explicit or implied by HTTPS; the host must be 32
        // lowercase hex characters followed by the storage domain.
        if (!url.isHttps || url.port != 443 || url.username.isNotEmpty() ||
            url.password.isNotEmpty() || url.fragment != null || !cloudflare.matches(url.host)
        ) throw InvalidReplicaResponse()
        val method = text(value, "method")
        if (method !in setOf("GET", "PUT")) throw InvalidReplicaResponse()
        // Header names are compared case-sensitively, so "Content-Type" is rejected, and every
        // value must be a JSON string.
        val headers = value.getAsJsonObject("headers").entrySet().associate { it.key to text(it.value) }
        if (headers.keys.any { it !in setOf("content-type", "content-length", "x-amz-checksum-sha256") }) {
            throw InvalidReplicaResponse()
        }
        val expiry = value["expires_at"].asJsonPrimitive
        // A value of 1.5 fails toLongOrNull and falls back to 0, so it is rejected like 0; the
        // expiry is checked but not kept.
        if (!expiry.isNumber || (expiry.asString.toLongOrNull() ?: 0L) <= 0L) throw InvalidReplicaResponse()
        return ObjectGrant(url, method, headers)
    }

    private fun text(value: JsonObject, name: String): String = text(value[name])
    /**
     * Numbers and booleans are rejected too, so only JSON string values pass.
     */
    private fun text(value: JsonElement?): String {
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
            throw InvalidReplicaResponse()
        }
        return value.asString
    }

    /**
     * Missing fields, wrong JSON shapes and malformed URLs all surface as one
     * InvalidReplicaResponse.
     */
    private inline fun <T> admit(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw InvalidReplicaResponse()
    }

    private fun mediaStarts(bytes: ByteArray, vararg signature: Int): Boolean =
        bytes.size >= signature.size && signature.indices.all { bytes[it].toInt() and 0xff == signature[it] }

    /**
     * This is outside admit, so a two-byte input throws IllegalArgumentException; the WebP check
     * reads bytes 0–3 and 8–11 only.
     */
    fun media(bytes: ByteArray): String = when {
        mediaStarts(bytes, 0xff, 0xd8, 0xff) -> "image/jpeg"
        mediaStarts(bytes, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) -> "image/png"
        bytes.size >= 12 &&
            bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray()) &&
            bytes.copyOfRange(8, 12).contentEquals("WEBP".toByteArray()) -> "image/webp"
        else -> throw IllegalArgumentException("Unsupported Photo media")
    }
}
