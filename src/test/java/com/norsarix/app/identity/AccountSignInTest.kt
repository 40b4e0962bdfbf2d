package com.norsarix.app.identity

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in from MainActivity's first screen with each method it offers, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val client by lazy { AccountDriver(compose) }

    @After fun close() = client.close()

    @Test fun signInWithGoogleReachesTheInventoryList() = client.signIn("google-oauth2|1")

    @Test fun signInWithAnEmailCodeReachesTheInventoryList() = client.signIn("email|2")

    @Test fun signInWithEmailAndPasswordReachesTheInventoryList() = client.signIn("auth0|3")
}
