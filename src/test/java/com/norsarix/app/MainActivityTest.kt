package com.norsarix.app

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity from a first launch to the first screen, Browse and Settings. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun clickWhenShown(tag: String) {
        compose.awaitShown(hasTestTag(tag))
        compose.onNodeWithTag(tag).performClick()
    }

    /** First launch, "Use on this device only", a new Inventory "Home" opened: Browse with its bottom bar. */
    private fun openLocalInventory(): ActivityScenario<MainActivity> {
        val activity = ActivityScenario.launch(MainActivity::class.java)
        compose.awaitShown(hasTestTag("first.local"))
        compose.onNodeWithTag("first.local").performScrollTo().performClick()
        clickWhenShown("first.local.confirm")
        compose.awaitShown(hasTestTag("setups.name"))
        compose.onNodeWithTag("setups.name").performTextInput("Home")
        clickWhenShown("setups.skip")
        clickWhenShown("setups.review.save")
        compose.awaitShown(hasText("Open Inventory"))
        compose.onNodeWithText("Open Inventory").performClick()
        compose.awaitShown(hasTestTag("browse.title"))
        return activity
    }

    @Test fun firstLaunchShowsTheFirstScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitShown(hasText("Use on this device only"))
    }

    @Test fun aLocalInventoryOpensInBrowseAndSettingsOpensFromItsBottomBarAndBack() {
        val activity = openLocalInventory()
        compose.onNodeWithText("Settings").performClick()
        compose.awaitShown(hasTestTag("settings.content"))
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitShown(hasTestTag("browse.title"))
    }
}
