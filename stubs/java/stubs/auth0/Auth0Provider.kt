// Stand-in for the Auth0 tenant behind com.norsarix.identity.Auth0Android (Auth0 Android SDK 2.10.2):
// the key set at /.well-known/jwks.json and POST /oauth/token (authorization code with PKCE, and
// rotating refresh tokens). It signs RS256 ID tokens (iss https://<domain>/, aud client id, nonce,
// auth_time) and access tokens for the API audience. The browser step (the hosted login page) is
// [authorize]: the test plays the person signing in as a given identity; [login] hands the redirect
// to the SDK the way its redirect activity would.
package stubs.auth0

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.auth0.android.provider.WebAuthProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import org.robolectric.Shadows.shadowOf
import stubs.Call

class Auth0Provider(val domain: String, val clientId: String, val audience: String) {
    val issuer = "https://$domain/"
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val keyId = random(8)
    private class Grant(val subject: String, val email: String?, val redirect: String, val challenge: String?,
                        val nonce: String?, val scope: String, val authTime: Long)
    private val codes = mutableMapOf<String, Grant>()
    private val refreshTokens = mutableMapOf<String, Grant>()

    /**
     * The hosted login page: the person signs in as [subject] (e.g. "google-oauth2|1", "email|2",
     * "auth0|3") for the authorize request [url]; returns where the browser is sent back to.
     */
    @Synchronized
    fun authorize(url: HttpUrl, subject: String, email: String? = null): HttpUrl {
        fun parameter(name: String) = url.queryParameter(name)
        val redirect = checkNotNull(parameter("redirect_uri"))
        require(url.host == domain && url.encodedPath == "/authorize" && parameter("client_id") == clientId)
        require(parameter("response_type") == "code" && parameter("code_challenge_method") == "S256")
        require(Regex("https://${Regex.escape(domain)}/android/[A-Za-z0-9_.]+/callback").matches(redirect))
        require(parameter("audience") in setOf(null, audience))
        // The identity's prefix names the connection it signs in with.
        val connection = when (subject.substringBefore('|')) {
            "google-oauth2" -> "google-oauth2"
            "email" -> "email"
            "auth0" -> "Username-Password-Authentication"
            else -> throw IllegalArgumentException("Unknown connection of $subject")
        }
        require(parameter("connection") in setOf(null, connection))
        val code = random(16)
        codes[code] = Grant(subject, email ?: parameter("login_hint"), redirect, parameter("code_challenge"),
            parameter("nonce"), parameter("scope") ?: "openid", now())
        return redirect.toHttpUrl().newBuilder().addQueryParameter("code", code)
            .apply { parameter("state")?.let { addQueryParameter("state", it) } }.build()
    }

    /**
     * Plays the browser for a login that [activity] started through WebAuthProvider: signs in as
     * [subject] and hands the redirect back to the SDK. Run the main looper afterwards.
     */
    fun login(activity: Activity, subject: String, email: String? = null) {
        val started = checkNotNull(shadowOf(activity).nextStartedActivity) { "No login was started." }
        @Suppress("DEPRECATION")
        val uri = checkNotNull(started.getParcelableExtra<Uri>("com.auth0.android.EXTRA_AUTHORIZE_URI"))
        val redirect = authorize(uri.toString().toHttpUrl(), subject, email)
        check(WebAuthProvider.resume(Intent(Intent.ACTION_VIEW, Uri.parse(redirect.toString()))))
    }

    /** A browser in the device's package manager, so the SDK opens its login page (Robolectric has none). */
    fun installBrowser(context: Context) {
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "stubs.browser"; name = "stubs.browser.Browser" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser)
    }

    /** Ends every session of these identities: their refresh tokens stop working. */
    @Synchronized
    fun revoke(subjects: Collection<String>) {
        refreshTokens.values.removeAll { it.subject in subjects }
    }

    /** The claims of a token this provider signed for [audience] that has not expired, else null. */
    fun verify(token: String, audience: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initVerify(keys.public)
            update("${parts[0]}.${parts[1]}".toByteArray())
        }
        val valid = runCatching { signature.verify(Base64.getUrlDecoder().decode(parts[2])) }.getOrDefault(false)
        if (!valid) return null
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        val audiences = claims["aud"].let { if (it.isJsonArray) it.asJsonArray.map { a -> a.asString } else listOf(it.asString) }
        return claims.takeIf { it["iss"].asString == issuer && audience in audiences && it["exp"].asLong > now() }
    }

    @Synchronized
    fun serve(call: Call): MockResponse? = when {
        call.method == "GET" && call.path == "/.well-known/jwks.json" -> {
            val key = keys.public as RSAPublicKey
            val jwk = JsonObject().apply {
                addProperty("kty", "RSA"); addProperty("use", "sig"); addProperty("alg", "RS256"); addProperty("kid", keyId)
                addProperty("n", unsigned(key.modulus)); addProperty("e", unsigned(key.publicExponent))
            }
            call.json(200, JsonObject().apply { add("keys", JsonArray().apply { add(jwk) }) }.toString())
        }
        call.method == "POST" && call.path == "/oauth/token" -> token(call)
        else -> null
    }

    private fun token(call: Call): MockResponse {
        val body = JsonParser.parseString(call.body.decodeToString()).asJsonObject
        fun field(name: String) = body[name]?.takeIf { it.isJsonPrimitive }?.asString
        fun refused(error: String) = call.json(403, JsonObject().apply {
            addProperty("error", error); addProperty("error_description", "The grant is invalid, expired or was used.")
        }.toString())
        if (field("client_id") != clientId) return refused("access_denied")
        val grant = when (field("grant_type")) {
            "authorization_code" -> {
                val grant = codes.remove(field("code")) ?: return refused("invalid_grant")
                val verifier = field("code_verifier") ?: return refused("invalid_grant")
                val challenge = unsigned(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (grant.redirect != field("redirect_uri") || grant.challenge != challenge) return refused("invalid_grant")
                grant
            }
            // Rotation: each refresh token works once.
            "refresh_token" -> refreshTokens.remove(field("refresh_token"))?.let {
                Grant(it.subject, it.email, it.redirect, null, null, it.scope, it.authTime)
            } ?: return refused("invalid_grant")
            else -> return call.json(400, """{"error":"unsupported_grant_type"}""")
        }
        val now = now()
        val lifetime = 36_000L
        val idToken = sign(JsonObject().apply {
            addProperty("iss", issuer); addProperty("sub", grant.subject); addProperty("aud", clientId)
            addProperty("iat", now); addProperty("exp", now + lifetime); addProperty("auth_time", grant.authTime)
            grant.nonce?.let { addProperty("nonce", it) }
            grant.email?.let { addProperty("email", it); addProperty("email_verified", true) }
            addProperty("name", grant.email ?: grant.subject)
        })
        val accessToken = sign(JsonObject().apply {
            addProperty("iss", issuer); addProperty("sub", grant.subject); addProperty("aud", audience)
            addProperty("azp", clientId); addProperty("iat", now); addProperty("exp", now + lifetime)
            addProperty("scope", grant.scope); addProperty("jti", random(8))
        })
        return call.json(200, JsonObject().apply {
            addProperty("access_token", accessToken); addProperty("id_token", idToken)
            addProperty("token_type", "Bearer"); addProperty("expires_in", lifetime); addProperty("scope", grant.scope)
            if ("offline_access" in grant.scope.split(' ')) {
                addProperty("refresh_token", random(24).also { refreshTokens[it] = grant })
            }
        }.toString())
    }

    private fun sign(claims: JsonObject): String {
        val header = JsonObject().apply { addProperty("alg", "RS256"); addProperty("typ", "JWT"); addProperty("kid", keyId) }
        val content = "${unsigned(header.toString().toByteArray())}.${unsigned(claims.toString().toByteArray())}"
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(content.toByteArray()) }.sign()
        return "$content.${unsigned(signature)}"
    }

    private companion object {
        val secure = SecureRandom()
        fun now() = System.currentTimeMillis() / 1000
        fun random(bytes: Int) = unsigned(ByteArray(bytes).also(secure::nextBytes))
        fun unsigned(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun unsigned(value: BigInteger): String = unsigned(value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())
    }
}
