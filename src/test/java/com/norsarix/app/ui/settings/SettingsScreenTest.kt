package com.norsarix.app.ui.settings

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import com.norsarix.app.MainActivity
import com.norsarix.app.ui.await
import com.norsarix.app.ui.createLocally
import com.norsarix.app.ui.shown
import com.norsarix.app.ui.until
import com.norsarix.app.ui.useLocally
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun open(tag: String) {
        compose.onNodeWithTag("inventories.settings").performClick()
        compose.await("settings.content")
        compose.onNodeWithTag("settings.content").performScrollToNode(hasTestTag(tag))
    }

    @Test
    fun analyticsSwitchSavesToggle() {
        compose.useLocally()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        open("settings.analytics")
        val before = compose.onNodeWithTag("settings.analytics").fetchSemanticsNode().config[SemanticsProperties.ToggleableState]
        compose.onNodeWithTag("settings.analytics").performClick()
        val after = if (before == ToggleableState.On) ToggleableState.Off else ToggleableState.On
        try { compose.until { compose.shown(hasTestTag("settings.analytics") and isEnabled() and SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, after)) } } finally { println(compose.onRoot().printToString()) }
    }

    @Test
    fun erasureReviewListsLocalInventory() {
        val id = compose.createLocally("Garage")
        try { compose.await("inventories.settings"); open("settings.eraseClient.open") } finally { println(compose.onRoot().printToString()) }
        compose.onNodeWithTag("settings.eraseClient.open").performClick()
        try { compose.await("settings.eraseClient.inventory.$id") } finally { println(compose.onRoot().printToString()) }
    }
}
