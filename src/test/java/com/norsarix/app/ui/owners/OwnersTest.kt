/*
 * Adds owner Alice from Browse's owners screen, then renames her to Alicia. Rows are not semantics
 * nodes of their own, so Alice's Rename button is found by position. It is the one whose vertical
 * bounds contain the center of Alice's text. The test ends once Alicia shows and no node still
 * shows Alice.
 */
package com.norsarix.app.ui.owners

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapText
import com.norsarix.app.ui.type
import com.norsarix.app.ui.until
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
// No size qualifier: with one, Robolectric never idles a dialog holding a text field (robolectric#8460).
class OwnersTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun addsAndRenamesOwner() {
        rule.openInventory()
        rule.tap("browse.owners")
        rule.tap("owners.add"); rule.type("owners.name", "Alice"); rule.tapText("Save")
        // A Delete button appearing shows that the saved owner now has a row.
        rule.awaitShown(hasText("Delete"))
        // Rows are not semantics nodes: Alice's Rename is the one on her line.
        val y = rule.onNodeWithText("Alice").fetchSemanticsNode().boundsInRoot.center.y
        // onNode needs exactly one match, so the position test must leave only the Rename on
        // Alice's line.
        rule.onNode(hasText("Rename") and SemanticsMatcher("on Alice's line") { y in it.boundsInRoot.top..it.boundsInRoot.bottom }).performClick()
        rule.awaitShown(hasText("Rename Owner"))
        rule.onNodeWithTag("owners.name").performTextReplacement("Alicia")
        rule.tapText("Save")
        rule.awaitShown(hasText("Alicia"))
        // Polls, because the old name can stay on screen briefly after Alicia appears.
        rule.until("Alice gone") { rule.onAllNodesWithText("Alice").fetchSemanticsNodes().isEmpty() }
    }
}
