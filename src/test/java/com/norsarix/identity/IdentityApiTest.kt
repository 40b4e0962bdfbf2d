/*
 * Tests IdentityApi's HTTP mapping against a local HTTPS mock server. One test checks the path,
 * headers, and JSON body of a challenge request. The other feeds queued failure statuses and
 * malformed answers to several calls and checks which exception each one becomes. Each call
 * consumes the next queued response, so the order of enqueues must match the order of calls.
 */
package com.norsarix.identity

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric although no Android is used: coroutines outside the sandbox would load the
// class path's plain android.os.Build and break the Robolectric tests that run after.
@RunWith(RobolectricTestRunner::class)
class IdentityApiTest {
    private val person = "b".repeat(32)
    private val https = localHttps()
    private val server = https.first.apply { start() }
    /**
     * The API gets the client from localHttps, which trusts only this server's certificate.
     */
    private val api = IdentityApi(server.url("/").toString(), https.second)

    @After fun stop() = server.shutdown()

    @Test fun challengeIsAskedForItsPurposeOnBehalfOfThePerson() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"id":"${"c".repeat(32)}","nonce":"${"n".repeat(32)}","created_at":900,"expires_at":1300}"""))
        assertEquals(IdentityChallenge("c".repeat(32), "n".repeat(32), 900, 1300), api.challenge("token", ProofPurpose.Link, person))
        val request = server.takeRequest()
        assertEquals("/api/identity/challenge", request.path)
        // The access token is sent as a Bearer Authorization header and the person id in
        // X-Inventor-Person.
        assertEquals("Bearer token", request.getHeader("Authorization"))
        assertEquals(person, request.getHeader("X-Inventor-Person"))
        // The purpose ProofPurpose.Link is serialized as the lowercase string link.
        assertEquals("""{"purpose":"link"}""", request.body.readUtf8())
    }

    @Test fun failureStatusesBecomeIdentityOutcomes() {
        val challenge = IdentityChallenge("c".repeat(32), "n".repeat(32), 900, 1300)
        // Queues one response with the given status and an optional body for the next request.
        fun answer(status: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(status).setBody(body))
        answer(401)
        // A 401 on discover becomes SignInRequired.
        assertThrows(SignInRequired::class.java) { runBlocking { api.discover("token", challenge, "proof") } }
        answer(409)
        // A 409 on establish becomes IdentityConflict.
        assertThrows(IdentityConflict::class.java) { runBlocking { api.establish("token", challenge, "proof", false) } }
        answer(410, """{"code":"person_deleted"}""")
        // A 410 with code person_deleted becomes PersonDeleted, carrying the person id that was
        // asked for.
        val deleted = assertThrows(PersonDeleted::class.java) { runBlocking { api.person("token", person) } }
        assertEquals(person, deleted.personId)
        // A challenge too short-lived to use, or a 2xx other than the endpoint's, is no answer.
        server.enqueue(MockResponse().setBody("""{"id":"${"c".repeat(32)}","nonce":"short","created_at":900,"expires_at":1300}"""))
        // The nonce "short" makes startSignIn throw ProviderUnavailable even though the status is
        // 200.
        assertThrows(ProviderUnavailable::class.java) { runBlocking { api.startSignIn() } }
        answer(201, """{"id":"$person","display_name":"Ada"}""")
        // A 201 from the person endpoint is refused with ProviderUnavailable, even with a
        // well-formed body.
        assertThrows(ProviderUnavailable::class.java) { runBlocking { api.person("token") } }
    }
}
