/*
 * Runs the whole account deletion through AccountDriver. A Google Person signs in, opens Person
 * settings and confirms deletion by signing in again in the played browser. The cloud and device
 * steps are confirmed, and the test follows each activity the app starts across the erasure
 * process. It then finishes on the recovery screen and returns to the first screen. The driver is
 * lazy, so it is built inside the test after the empty compose rule has started.
 */
package com.norsarix.app.identity

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norsarix.app.awaitShown
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Deleting the signed-in Person from MainActivity, through the recovery screen, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountDeletionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val client by lazy { AccountDriver(compose) }

    @After fun close() = client.close()

    /**
     * Waits for the text to show before clicking, because the node may not exist yet while the
     * screen is still composing.
     */
    private fun press(text: String) {
        compose.awaitShown(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test fun deletingThePersonShowsTheRecoveryScreenWhichFinishesTheDeletion() {
        client.signIn("google-oauth2|10")
        client.openIdentity()
        client.tap("identity.deletion.open")
        client.tap("deletion.confirmation.google")
        // The confirmation opens the browser, where the same subject that signed in must sign in
        // again.
        client.browse("google-oauth2|10")
        client.tap("deletion.confirmation.cloud.confirm")
        client.tap("deletion.confirmation.device.confirm")
        // The Client closes its writers in the erasure process, then opens the recovery screen.
        repeat(3) { client.follow() }
        compose.awaitShown(hasTestTag("deletion.recovery"))
        press("Send Request")
        press("Continue")
        // After Continue the app starts two more activities in turn; each follow waits for the
        // next one and launches it.
        repeat(2) { client.follow() }
        compose.awaitShown(hasText("Deletion has started"))
        press("Done")
        // Done starts one last activity, which should bring back the first screen.
        client.follow()
        compose.awaitShown(hasTestTag("first.google"))
    }
}
