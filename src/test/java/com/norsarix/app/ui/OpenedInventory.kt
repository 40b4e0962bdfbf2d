package com.norsarix.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString

typealias Rule = AndroidComposeTestRule<*, *>

/** Waits in real time (the store works on IO threads) until [done]. */
fun Rule.until(what: String, done: () -> Boolean) {
    repeat(1000) { if (done()) return; Thread.sleep(20); waitForIdle() }
    error("not $what in " + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
}

fun Rule.await(what: String, nodes: () -> SemanticsNodeInteractionCollection) =
    until("shown: $what") { nodes().fetchSemanticsNodes().isNotEmpty() }

/** Taps [tag] once it is enabled (buttons wait for the writes behind them). */
fun Rule.tap(tag: String) { await(tag) { onAllNodes(hasTestTag(tag) and isEnabled()) }; onNodeWithTag(tag).performClick() }
fun Rule.tapText(text: String) { await(text) { onAllNodesWithText(text) }; onNodeWithText(text).performClick() }
fun Rule.type(tag: String, text: String) { await(tag) { onAllNodesWithTag(tag) }; onNodeWithTag(tag).performTextInput(text) }

/** From MainActivity's first screen: use the device only, create inventory [name] from the Home setup, open it on Browse. */
fun Rule.openInventory(name: String = "Home") {
    await("first.local") { onAllNodesWithTag("first.local") }
    onNodeWithTag("first.local").performScrollTo().performClick()
    tap("first.local.confirm")
    type("setups.name", name)
    tap("setups.preset.home"); tap("setups.use"); tap("inventories.save")
    // The row is disabled while the catalog reloads after the save.
    await("open row") { onAllNodes(hasText("Open Inventory") and isEnabled()) }
    onNodeWithText("Open Inventory").performClick()
    await("browse.search") { onAllNodesWithTag("browse.search") }
}

/** Nodes whose test tag starts with [prefix]. */
fun tagged(prefix: String) = SemanticsMatcher(prefix) { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true }

/** Taps the first node tagged [prefix]… that shows [text]. */
fun Rule.tapTagged(prefix: String, text: String) {
    val node = tagged(prefix) and hasText(text)
    await("$prefix $text") { onAllNodes(node) }
    onAllNodes(node)[0].performClick()
}

/** Saves a new Item [name] of [kind] through the add sheet ([open] taps what opens it). */
fun Rule.addItem(name: String, kind: String? = null, open: () -> Unit = { tap("browse.addRoot"); tap("browse.addMenu.add") }) {
    open(); type("addItem.name", name)
    if (kind != null) { tap("addItem.type"); tapTagged("addItem.type.", kind) }
    tap("addItem.create"); tap("addItem.done")
    await(name) { onAllNodesWithText(name) }
}
