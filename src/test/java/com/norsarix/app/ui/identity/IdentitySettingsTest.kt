/*
 * After choosing local use and leaving the wizard, opens Settings at the identity entry. A local
 * person must see the device-only message and must not be offered a sign-out control.
 */
package com.norsarix.app.ui.identity

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.leaveWizard
import com.norsarix.app.ui.openSettings
import com.norsarix.app.ui.useLocally
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentitySettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun localPersonSeesSignedOutState() {
        compose.useLocally()
        compose.leaveWizard()
        compose.openSettings("settings.identity")
        compose.onNodeWithTag("settings.identity").performClick()
        compose.awaitShown(hasText("This Person uses Inventor on this device only. Connect an Inventory to sign in."))
        // With no signed-in account, the sign-out opener must not exist at all.
        compose.onNodeWithTag("identity.signOut.open").assertDoesNotExist()
    }
}
