package com.norsarix.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown

fun ComposeTestRule.await(tag: String) = awaitShown(hasTestTag(tag))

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

/** On a new device: uses it locally and creates an Inventory named [name] with the wizard's Home setup; returns its id. */
fun ComposeTestRule.createLocally(name: String): String {
    useLocally()
    onNodeWithTag("setups.name").performTextInput(name)
    onNodeWithTag("setups.preset.home").performClick()
    onNodeWithTag("setups.use").performClick()
    onNodeWithTag("setups.review.save").performClick()
    val row = hasText(name, substring = true) and tagged("inventories.row.")
    awaitShown(row)
    return onAllNodes(row).fetchSemanticsNodes().first().config[SemanticsProperties.TestTag].removePrefix("inventories.row.")
}
