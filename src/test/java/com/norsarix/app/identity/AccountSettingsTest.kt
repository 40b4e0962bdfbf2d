/*
 * Drives the signed-in Person's settings screen through AccountDriver, one scenario per test, each
 * with its own subject number. The scenarios are linking and unlinking an email identity,
 * renaming, revoking sign-in elsewhere and signing out. Each test signs in through the first
 * screen and opens Person settings before acting. Steps that need the provider are played with
 * browse in the order the app opens the browser.
 */
package com.norsarix.app.identity

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.norsarix.app.awaitShown
import com.norsarix.app.awaitThat
import com.norsarix.app.shows
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in Person's settings from MainActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val client by lazy { AccountDriver(compose) }

    /**
     * Signs in through the UI up to the Inventory list, then opens Person settings and waits for
     * the name row.
     */
    private fun signedIn(subject: String) = client.run { signIn(subject); openIdentity() }

    @After fun close() = client.close()

    @Test fun anEmailIdentityIsLinkedAndUnlinkedAgain() {
        signedIn("google-oauth2|5")
        client.tap("identity.link.open")
        client.tap("identity.link.email")
        // Linking first asks the current Google identity to sign in again, then the new email
        // identity signs in with its own address.
        client.browse("google-oauth2|5")
        client.browse("email|6", "six@example.com")
        compose.awaitShown(hasText("six@example.com"))
        // Rows are tagged by position, so the email identity added after the Google one is row 1.
        client.tap("identity.1.remove")
        client.tap("identity.unlink.google")
        // Unlinking also needs the remaining Google identity to confirm in the browser.
        client.browse("google-oauth2|5")
        // Polls until the email address is gone and row 0, the Google identity, is still listed.
        compose.awaitThat { !compose.shows(hasText("six@example.com")) && compose.shows(hasTestTag("identity.0.remove")) }
    }

    @Test fun thePersonIsRenamed() {
        signedIn("google-oauth2|7")
        client.tap("identity.name.edit")
        compose.onNodeWithTag("identity.name.input").performTextClearance()
        compose.onNodeWithTag("identity.name.input").performTextInput("Ada")
        client.tap("identity.name.save")
        compose.awaitShown(hasTestTag("identity.name.value") and hasText("Ada"))
    }

    @Test fun requiringSignInElsewhereSignsThisDeviceInAgain() {
        signedIn("google-oauth2|8")
        client.tap("identity.revoke.open")
        client.tap("identity.revoke.confirm")
        client.browse("google-oauth2|8")
        // Matches a substring because this sentence is part of a longer notice.
        compose.awaitShown(hasText("Sign in again on this device", substring = true))
        client.tap("identity.signIn.google")
        client.browse("google-oauth2|8")
        compose.awaitShown(hasTestTag("identity.revoke.open"))
    }

    @Test fun signingOutReturnsToTheFirstScreen() {
        signedIn("google-oauth2|9")
        client.tap("identity.signOut.open")
        client.tap("identity.signOut.continue")
        compose.awaitShown(hasTestTag("first.google"))
    }
}
