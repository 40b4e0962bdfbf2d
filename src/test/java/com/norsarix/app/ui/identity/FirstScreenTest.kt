/*
 * Checks the first screen's local-only choice. After leaving the wizard, it must lead to the empty
 * Inventory list. It must also be remembered: after the activity finishes and a new one is
 * launched, the creation wizard opens directly, without the first screen.
 */
package com.norsarix.app.ui.identity

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ActivityScenario
import com.norsarix.app.MainActivity
import com.norsarix.app.ui.await
import com.norsarix.app.ui.leaveWizard
import com.norsarix.app.ui.useLocally
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun localOnlyChoiceReachesInventoryList() {
        compose.useLocally()
        compose.leaveWizard()
        compose.await("inventories.empty")
    }

    @Test
    fun localChoiceIsRememberedOnRestart() {
        compose.useLocally()
        // Finishes the rule's activity on the UI thread so the next launch starts fresh.
        compose.runOnUiThread { compose.activity.finish() }
        // use closes the scenario when the block ends.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.await("setups.creation")
            // The first screen's absence shows that the local choice was read back rather than
            // asked for again.
            compose.onNodeWithTag("first.screen").assertDoesNotExist()
        }
    }
}
