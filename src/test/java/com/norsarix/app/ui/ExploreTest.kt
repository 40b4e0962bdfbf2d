package com.norsarix.app.ui

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.norsarix.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ExploreTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun explore() {
        rule.openInventory()
        rule.tap("browse.owners")
        rule.await("owners.add") { rule.onAllNodesWithTag("owners.add") }
        println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        val me = Thread.currentThread()
        Thread { repeat(4) { Thread.sleep(8000); println("DUMP"); me.stackTrace.take(120).forEach { println("  $it") } } }.apply { isDaemon = true }.start()
        rule.onNodeWithTag("owners.add").performClick()
        println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
