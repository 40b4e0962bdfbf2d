package com.norsarix.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.norsarix.app.awaitShown
import com.norsarix.app.texts

/**
 * Waits in real time (the store works on IO threads) until [done]; MainActivity sets its content
 * only after its start-up check, so "no compose hierarchies" counts as not yet.
 */
fun ComposeTestRule.until(what: String, done: () -> Boolean) {
    repeat(1000) { if (runCatching(done).getOrDefault(false)) return; Thread.sleep(20); waitForIdle() }
    throw AssertionError("Not $what; showing ${texts()}")
}

/** Taps [tag] once it is enabled (buttons wait for the writes behind them). */
fun ComposeTestRule.tap(tag: String) { awaitShown(hasTestTag(tag) and isEnabled()); onNodeWithTag(tag).performClick() }
fun ComposeTestRule.tapText(text: String) { awaitShown(hasText(text) and isEnabled()); onNodeWithText(text).performClick() }
fun ComposeTestRule.type(tag: String, text: String) { awaitShown(hasTestTag(tag)); onNodeWithTag(tag).performTextInput(text) }

/** From MainActivity's first screen: use the device only, create inventory [name] from the Home setup, open it on Browse. */
fun ComposeTestRule.openInventory(name: String = "Home") {
    until("started") { onAllNodesWithTag("first.local").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("first.local").performScrollTo().performClick()
    tap("first.local.confirm")
    type("setups.name", name)
    tap("setups.preset.home"); tap("setups.use"); tap("inventories.save")
    // The row is disabled while the catalog reloads after the save.
    tapText("Open Inventory")
    awaitShown(hasTestTag("browse.search"))
}

/** Nodes whose test tag starts with [prefix]. */
fun tagged(prefix: String) = SemanticsMatcher(prefix) { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

/** Taps the first node tagged [prefix]… that shows [text]. */
fun ComposeTestRule.tapTagged(prefix: String, text: String) {
    val node = tagged(prefix) and hasText(text)
    awaitShown(node)
    onAllNodes(node)[0].performClick()
}

/** Saves a new Item [name] of [kind] through the add sheet ([open] taps what opens it). */
fun ComposeTestRule.addItem(name: String, kind: String? = null, open: () -> Unit = { tap("browse.addRoot"); tap("browse.addMenu.add") }) {
    open(); type("addItem.name", name)
    if (kind != null) { tap("addItem.type"); tapTagged("addItem.type.", kind) }
    tap("addItem.create"); tap("addItem.done")
    // The next tap waits for the sheet to have gone: while it closes, a tap lands on it.
    until("the add sheet closed") { onAllNodesWithTag("addItem.name").fetchSemanticsNodes().isEmpty() }
    awaitShown(hasText(name))
}
