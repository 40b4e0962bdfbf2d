/*
 * Walks through a first sign-in against a local HTTPS mock server with three queued answers:
 * start, discover, and establish. The provisional sign-in receives a login and establishes the
 * person with a client-chosen id. It then attaches a CloudSession whose refresh provider always
 * fails. The test checks the cleared sign-in state, the token the session hands out, the order of
 * requests, and that the credentials file on disk does not contain the refresh token in plain
 * text.
 */
package com.norsarix.identity

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.Security
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class FirstSignInTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val https = localHttps()
    /**
     * The server is started while the field is initialized, so server.url() below refers to a live
     * port.
     */
    private val server = https.first.apply { start() }

    init { Security.addProvider(AndroidKeyStoreProvider()) }

    /**
     * Shutting the server down after each test frees its port and threads.
     */
    @After fun stop() = server.shutdown()

    @Test fun firstSignInEstablishesThePersonAndAttachesItsSession() = runBlocking {
        val local = "a".repeat(32)
        // Answers are served in the order requests arrive, so these three must match begin,
        // receive, and establish in that order.
        server.enqueue(MockResponse().setBody("""{"id":"${"c".repeat(32)}","nonce":"${"n".repeat(32)}","created_at":900,"expires_at":1300}"""))
        // Discovery reports no existing person and no link candidate, which leads to establishing
        // a new person.
        server.enqueue(MockResponse().setBody("""{"person":null,"link_candidate":false,"identity":{"issuer":"https://id/","subject":"email|1"}}"""))
        server.enqueue(MockResponse().setBody("""{"id":"$local","display_name":"Ada"}"""))
        // Both clocks are fixed at 1000, between the challenge's created_at of 900 and expires_at
        // of 1300.
        val signIn = ProvisionalSignIn(PendingIdentityVault(context), IdentityApi(server.url("/").toString(), https.second)) { 1000 }
        // Renewal always throws, so any token the session returns must come from the attached
        // login rather than a refresh.
        val session = CloudSession(EncryptedCredentialVault(context), provider = object : RefreshProvider {
            override suspend fun renew(refreshToken: String) = throw ProviderUnavailable()
        }) { 1000 }

        val attempt = signIn.begin()
        val login = LoginResult("id-token", "access", TokenSet("access", "refresh", 4000))
        // The login is taken in without another authentication step being asked for.
        assertFalse(signIn.receive(attempt.id, attempt.challenge.id, login).needsAuthentication)
        assertEquals(PersonIdentity(local, "Ada"), signIn.establish(attempt.id, local, false))
        signIn.attach(attempt.id, session)

        // Attaching the session leaves no pending sign-in state behind.
        assertNull(signIn.state())
        assertEquals(AuthorizationState.Available, session.state(local))
        // The access token is served straight from the attached login.
        assertEquals("access", session.tokenFor(CloudUse.ForegroundAction, local))
        // takeRequest returns requests in arrival order, which must be start, then discover, then
        // establish.
        listOf("/api/identity/start", "/api/identity/discover", "/api/identity/establish").forEach {
            assertEquals(it, server.takeRequest().path)
        }
        // The session is on disk, but not readable there.
        assertFalse(File(context.noBackupFilesDir, "cloud-credentials-v1").readText().contains("refresh"))
    }
}
