// Stand-in for the Cloudflare R2 bucket the backend hands out presigned URLs for
// (https://<account>.r2.cloudflarestorage.com/<bucket>/<sha256>): a PUT must carry the signed
// content-type, content-length and x-amz-checksum-sha256 (base64 SHA-256 of the body) within its
// expiry; a GET returns the stored bytes. The backend signs the URLs with the secret shared here.
package stubs.r2

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import stubs.Call

class ObjectStore(private val host: String) {
    private val secret = ByteArray(32).also(SecureRandom()::nextBytes)
    private val objects = mutableMapOf<String, ByteArray>()

    fun has(sha256: String) = sha256 in objects
    fun get(sha256: String): ByteArray? = objects[sha256]
    /** Puts bytes the backend already holds (e.g. staged through a connection) into the bucket. */
    fun put(bytes: ByteArray) { objects[hex(sha(bytes))] = bytes }

    /** A presigned URL for [method] on the object named [sha256], with what a PUT must carry. */
    fun grant(method: String, sha256: String, media: String? = null, length: Int? = null): Pair<HttpUrl, Map<String, String>> {
        val expires = System.currentTimeMillis() / 1000 + 900
        val headers = if (method == "PUT") mapOf(
            "content-type" to checkNotNull(media),
            "content-length" to checkNotNull(length).toString(),
            "x-amz-checksum-sha256" to Base64.getEncoder().encodeToString(sha256.chunked(2).map { it.toInt(16).toByte() }.toByteArray()),
        ) else emptyMap()
        val url = HttpUrl.Builder().scheme("https").host(host).addPathSegments("inventor/$sha256")
            .addQueryParameter("X-Amz-Expires", expires.toString())
            .addQueryParameter("X-Amz-Signature", signature(method, sha256, expires, headers)).build()
        return url to headers
    }

    fun serve(call: Call): MockResponse? {
        val sha256 = call.segments.takeIf { it.size == 2 && it[0] == "inventor" }?.get(1) ?: return null
        val expires = call.url.queryParameter("X-Amz-Expires")?.toLongOrNull() ?: return call.empty(403)
        val signed = if (call.method == "PUT") listOf("content-type", "content-length", "x-amz-checksum-sha256")
            .associateWith { call.headers[it].orEmpty() } else emptyMap()
        if (expires < System.currentTimeMillis() / 1000 ||
            call.url.queryParameter("X-Amz-Signature") != signature(call.method, sha256, expires, signed)
        ) return call.empty(403)
        return when (call.method) {
            "PUT" -> {
                // Bytes that do not match the signed length and checksum are refused (R2: BadDigest).
                val digest = sha(call.body)
                if (call.body.size.toString() != signed["content-length"] ||
                    Base64.getEncoder().encodeToString(digest) != signed["x-amz-checksum-sha256"] || hex(digest) != sha256
                ) return call.empty(400)
                objects[sha256] = call.body
                call.empty(200)
            }
            "GET" -> objects[sha256]?.let { call.bytes(200, it, "application/octet-stream") } ?: call.empty(404)
            else -> call.empty(405)
        }
    }

    private fun signature(method: String, sha256: String, expires: Long, headers: Map<String, String>): String {
        val text = listOf(method, sha256, expires.toString()) + headers.toSortedMap().map { "${it.key}:${it.value}" }
        return hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.joinToString("\n").toByteArray()))
    }

    companion object {
        fun sha(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
