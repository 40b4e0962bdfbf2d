/*
 * Creates a Storage item Shed with two children, Saw and Rake, then deletes Saw. Deleting has a
 * gate: Delete stays disabled until the reviewed impact is acknowledged. After that, only Saw may
 * vanish, and its parent and sibling must remain.
 */
package com.norsarix.app.ui.nodedetail

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.addItem
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapTagged
import com.norsarix.app.ui.tapText
import com.norsarix.app.ui.until
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class NodeDetailTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsChildrenAndDeletesOneAfterReview() {
        rule.openInventory()
        // The kind argument makes addItem pick Storage from the type list.
        rule.addItem("Shed", "Storage")
        rule.tapTagged("node.card.", "Shed")
        // The open lambda replaces addItem's default opener, so the sheet comes from Shed's
        // addChild and the item is made as Shed's child.
        rule.addItem("Saw") { rule.tap("nodeDetail.addChild") }
        rule.addItem("Rake") { rule.tap("nodeDetail.addChild") }
        rule.tapTagged("node.card.", "Saw")
        rule.tap("nodeDetail.menu"); rule.tap("nodeDetail.menu.delete")
        // Delete waits for the acknowledgement of the reviewed impact.
        rule.awaitShown(hasTestTag("nodeDetail.deleteAcknowledge") and isEnabled())
        // Before the acknowledgement, Delete must be disabled.
        rule.onNodeWithText("Delete").assertIsNotEnabled()
        rule.tap("nodeDetail.deleteAcknowledge"); rule.tapText("Delete")
        // Polls, because the removal reaches the screen only after the store finishes.
        rule.until("Saw gone") { rule.onAllNodesWithText("Saw").fetchSemanticsNodes().isEmpty() }
        // Checks that deleting a child left both its parent and its sibling in place.
        rule.onNodeWithText("Shed").assertExists()
        rule.onNodeWithText("Rake").assertExists()
    }
}
