package com.norsarix.app.identity

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.norsarix.app.awaitShown
import com.norsarix.app.shows
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in from MainActivity's first screen with each method it offers, its identity choice and an interrupted sign-in, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val client by lazy { AccountDriver(compose) }

    @After fun close() = client.close()

    @Test fun signInWithGoogleReachesTheInventoryList() = client.signIn("google-oauth2|1")

    @Test fun signInWithAnEmailCodeReachesTheInventoryList() = client.signIn("email|2")

    @Test fun signInWithEmailAndPasswordReachesTheInventoryList() = client.signIn("auth0|3")

    /** Ana signs in with Google, signs out, then signs in with an email code for the same address. */
    private fun identityChoice() {
        client.signIn("google-oauth2|ana-1", "ana.costa@example.org")
        client.openIdentity()
        client.tap("identity.signOut.open")
        client.tap("identity.signOut.continue")
        client.signIn("email|ana-2", "ana.costa@example.org", until = "identity.choice.separate")
    }

    @Test fun theIdentityChoiceLinksTheNewSignInToTheExistingPerson() {
        identityChoice()
        client.tap("identity.choice.google")
        client.browse("email|ana-2", "ana.costa@example.org")
        client.browse("google-oauth2|ana-1", "ana.costa@example.org")
        compose.awaitShown(hasTestTag("inventories.settings"))
        client.openIdentity()
        compose.awaitShown(hasTestTag("identity.1.remove"))
    }

    @Test fun theIdentityChoiceKeepsASeparatePerson() {
        identityChoice()
        client.tap("identity.choice.separate")
        client.tap("identity.choice.confirmSeparate")
        compose.awaitShown(hasTestTag("inventories.settings"))
        client.openIdentity()
        compose.awaitShown(hasTestTag("identity.0.remove"))
        assertFalse(compose.shows(hasTestTag("identity.1.remove")))
    }

    @Test fun aSignInInterruptedAtItsPageIsCancelledOrResumed() {
        client.tap("first.google")
        client.started()
        client.restart()
        client.tap("first.cancel")
        compose.awaitShown(hasTestTag("first.local"))
        client.tap("first.google")
        client.started()
        client.restart()
        // The page's answer went with the old process: resuming can't finish without it and says so;
        // signing in again finishes the retained attempt.
        client.tap("first.retry")
        compose.awaitShown(hasTestTag("first.error"))
        // Retrying the failure finds the retained attempt again.
        client.tap("first.retry")
        compose.awaitShown(hasTestTag("first.cancel"))
        client.signIn("google-oauth2|4")
    }
}
