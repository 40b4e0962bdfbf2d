package com.norsarix.identity

import android.app.Activity
import android.app.Application
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Services
import stubs.auth0Configuration
import stubs.browse
import stubs.keystore.AndroidKeyStoreProvider

/** Sign-in through the Auth0 SDK against the provider and backend stand-ins (stubs.Services). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudSignInTest {
    /**
     * Starting Services and registering the test keystore provider happen while the activity field
     * is initialized, before auth0 and the vaults are constructed.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { Services.start(it); Security.addProvider(AndroidKeyStoreProvider()) }
    private val auth0 = Auth0Android(auth0Configuration)

    @Test fun signInEstablishesThePersonAndItsSessionRenewsWithRotatingTokens() = runBlocking<Unit> {
        val api = IdentityApi(Services.API_ORIGIN)
        val signIn = ProvisionalSignIn(PendingIdentityVault(activity), api)
        // clock is a var read by the session's time lambda, so moving it below moves the session's
        // notion of now.
        var clock = System.currentTimeMillis() / 1000
        val session = CloudSession(EncryptedCredentialVault(activity), auth0) { clock }
        // A 32-character id chosen by the client for the person; establish must return it
        // unchanged.
        val local = "ab".repeat(16)

        val attempt = signIn.begin()
        // browse performs the provider login for the given subject while auth0.login runs, passing
        // the attempt's nonce.
        val login = browse(activity, "google-oauth2|1077") { auth0.login(activity, SignInMethod.Google, attempt.challenge.nonce, true) }
        val preview = signIn.receive(attempt.id, attempt.challenge.id, login).preview!!
        assertEquals(IdentityKey("https://auth.example/", "google-oauth2|1077"), preview.identity)
        assertEquals(local, signIn.establish(attempt.id, local, false).id)
        signIn.attach(attempt.id, session)

        // A second later the session renews its tokens; the backend takes the new access token.
        clock += 1
        // Moving the clock by one second makes the session produce a new access token; !! fails
        // the test if it returns none.
        val renewed = session.tokenFor(CloudUse.ForegroundAction, local)!!
        assertNotEquals(login.accessToken, renewed)
        // The backend answers a person lookup made with the renewed token for the same local id.
        assertEquals(local, api.person(renewed, local).id)
        // The refresh token was rotated: the first one is refused now.
        assertThrows(SignInRequired::class.java) { runBlocking { auth0.renew(login.tokens!!.refreshToken) } }
    }
}
