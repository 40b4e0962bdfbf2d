/*
 * Exercises two settings controls through the real activity. The first flips the analytics switch
 * and waits for the opposite state to settle. The second opens the client erasure review for a
 * locally created inventory, checks that the inventory is listed, and checks that cancelling
 * returns to the settings list with the review entry still usable.
 */
package com.norsarix.app.ui.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.await
import com.norsarix.app.ui.createLocally
import com.norsarix.app.ui.leaveWizard
import com.norsarix.app.ui.openSettings
import com.norsarix.app.ui.useLocally
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun analyticsSwitchSavesToggle() {
        compose.useLocally()
        compose.leaveWizard()
        // openSettings takes the tag of the control it should reach.
        compose.openSettings("settings.analytics")
        val switch = compose.onNodeWithTag("settings.analytics")
        // The expected state is the inverse of what the switch shows now, so the test holds
        // whether analytics starts on or off. For example, On now means Off is awaited.
        val after = if (switch.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On) ToggleableState.Off else ToggleableState.On
        switch.performClick()
        // The matcher also requires the switch to be enabled, so the wait ends only when the new
        // value shows and the switch accepts input again.
        compose.awaitShown(hasTestTag("settings.analytics") and isEnabled() and SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, after))
    }

    @Test
    fun erasureReviewListsLocalInventory() {
        // createLocally returns the new inventory's id, which becomes part of the review row's tag
        // awaited below.
        val id = compose.createLocally("Garage")
        compose.openSettings("settings.eraseClient.open")
        compose.onNodeWithTag("settings.eraseClient.open").performClick()
        compose.await("settings.eraseClient.inventory.$id")
        // Cancelling keeps everything and offers the review again.
        compose.onNodeWithTag("settings.eraseClient.cancel").performClick()
        // The settings list must be back before scrolling inside it, or the scroll would target a
        // missing node.
        compose.await("settings.content")
        compose.onNodeWithTag("settings.content").performScrollToNode(hasTestTag("settings.eraseClient.open"))
        // Being enabled again shows that cancelling left the review available to reopen.
        compose.onNodeWithTag("settings.eraseClient.open").assertIsEnabled()
    }
}
