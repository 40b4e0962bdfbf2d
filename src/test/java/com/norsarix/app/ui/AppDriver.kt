package com.norsarix.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.norsarix.app.MainActivity

/** Waits (up to 60 s: the app's work runs on IO threads) for [condition], running what they post to the main looper. */
fun ComposeTestRule.until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 60 s" }
        Thread.sleep(20)
        waitForIdle()
    }
}

fun ComposeTestRule.shown(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.await(tag: String) = until { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

/** Chooses "Use on this device only" on the first screen; an empty device then opens the creation wizard. */
fun ComposeTestRule.useLocally() {
    await("first.local")
    onNodeWithTag("first.local").performScrollTo().performClick()
    onNodeWithTag("first.local.confirm").performClick()
    await("setups.creation")
}

/** Leaves the wizard an empty device opens with, for the Inventory list. */
fun AndroidComposeTestRule<*, MainActivity>.leaveWizard() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** Opens Settings from the Inventory list and scrolls to the item tagged [tag]. */
fun ComposeTestRule.openSettings(tag: String) {
    onNodeWithTag("inventories.settings").performClick()
    await("settings.content")
    onNodeWithTag("settings.content").performScrollToNode(hasTestTag(tag))
}

/** Waits until the list, with neither the wizard nor the rename dialog open, shows a node matching [matcher]. */
fun ComposeTestRule.listed(matcher: SemanticsMatcher) = until {
    listOf("setups.creation", "inventories.name").none { shown(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, it)) } && shown(matcher)
}

/** On a new device: uses it locally and creates an Inventory named [name] with the wizard's Home setup; returns its id. */
fun ComposeTestRule.createLocally(name: String): String {
    useLocally()
    onNodeWithTag("setups.name").performTextInput(name)
    onNodeWithTag("setups.preset.home").performClick()
    onNodeWithTag("setups.use").performClick()
    onNodeWithTag("setups.review.save").performClick()
    listed(hasText(name, substring = true))
    return onAllNodes(hasText(name, substring = true)).fetchSemanticsNodes().first().config[SemanticsProperties.TestTag].removePrefix("inventories.row.")
}
