/*
 * Drives MainActivity through a manual add that is kept unfinished, then resumed. The sheet is
 * filled with "Kettle" and kept instead of created, so the retained-adds list must show an entry
 * containing Kettle. Continue reopens it, and create and done finish it. That must empty the list
 * and leave Kettle as a card in Browse.
 */
package com.norsarix.app.ui.add

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tagged
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapText
import com.norsarix.app.ui.type
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RetainedAddsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun listsUnfinishedManualAddAndResumesIt() {
        rule.openInventory()
        rule.tap("browse.addRoot"); rule.tap("browse.addMenu.add")
        // addItem.keep closes the sheet but keeps the draft, so no item exists yet.
        rule.type("addItem.name", "Kettle"); rule.tap("addItem.keep")
        rule.tap("browse.retainedAdds")
        rule.awaitShown(tagged("retainedAdds.entry.") and hasAnyDescendant(hasText("Kettle")))
        // Takes the first Continue, which is Kettle's because it is the only retained entry.
        rule.onAllNodesWithText("Continue").onFirst().performClick()
        rule.tap("addItem.create"); rule.tap("addItem.done")
        // A finished add leaves the list, which now shows its empty state.
        rule.awaitShown(hasTestTag("retainedAdds.empty"))
        rule.tapText("Back")
        rule.awaitShown(tagged("node.card.") and hasText("Kettle"))
    }
}
