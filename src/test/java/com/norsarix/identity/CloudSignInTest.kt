package com.norsarix.identity

import android.app.Activity
import android.app.Application
import android.os.Looper
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Services
import stubs.keystore.AndroidKeyStoreProvider

/** Sign-in through the Auth0 SDK against the provider and backend stand-ins (stubs.Services). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudSignInTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        .also { Services.start(it); Security.addProvider(AndroidKeyStoreProvider()) }
    private val auth0 = Auth0Android(IdentityConfiguration(Services.AUTH0_CLIENT_ID, Services.AUTH0_DOMAIN, Services.AUTH0_AUDIENCE))

    /** Runs [login] on the main thread while the person signs in as [subject] in the "browser". */
    private fun <T> browse(subject: String, login: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Main).async { login() }
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        Services.provider.login(activity, subject)
        repeat(1000) { if (!result.isCompleted) { Thread.sleep(10); looper.idle() } }
        return runBlocking { result.await() }
    }

    @Test fun signInEstablishesThePersonAndItsSessionRenewsWithRotatingTokens() = runBlocking<Unit> {
        val api = IdentityApi(Services.API_ORIGIN)
        val signIn = ProvisionalSignIn(PendingIdentityVault(activity), api)
        var clock = System.currentTimeMillis() / 1000
        val session = CloudSession(EncryptedCredentialVault(activity), auth0) { clock }
        val local = "ab".repeat(16)

        val attempt = signIn.begin()
        val login = browse("google-oauth2|1077") { auth0.login(activity, SignInMethod.Google, attempt.challenge.nonce, true) }
        val preview = signIn.receive(attempt.id, attempt.challenge.id, login).preview!!
        assertEquals(IdentityKey("https://auth.example/", "google-oauth2|1077"), preview.identity)
        assertEquals(local, signIn.establish(attempt.id, local, false).id)
        signIn.attach(attempt.id, session)

        // A second later the session renews its tokens; the backend takes the new access token.
        clock += 1
        val renewed = session.tokenFor(CloudUse.ForegroundAction, local)!!
        assertNotEquals(login.accessToken, renewed)
        assertEquals(local, api.person(renewed, local).id)
        // The refresh token was rotated: the first one is refused now.
        assertThrows(SignInRequired::class.java) { runBlocking { auth0.renew(login.tokens!!.refreshToken) } }
    }
}
