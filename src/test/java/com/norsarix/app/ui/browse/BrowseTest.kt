/*
 * Adds Hammer and Drill, then checks Browse search. Before the search, exactly one node shows
 * Drill. Typing "Ham" must list Hammer as a browse.result. node and hide Drill. Replacing the
 * query with "Saw", which matches neither item, must show "No results".
 */
package com.norsarix.app.ui.browse

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.addItem
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tagged
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class BrowseTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun listsItemsAndSearches() {
        rule.openInventory()
        rule.addItem("Hammer")
        rule.addItem("Drill")
        // The substring count of 1 shows that Drill is listed once, so a later count of 0 shows
        // the search filtered it out.
        rule.onAllNodesWithText("Drill", substring = true).assertCountEquals(1)
        rule.onNodeWithTag("browse.search").performTextInput("Ham")
        rule.awaitShown(tagged("browse.result.") and hasText("Hammer"))
        rule.onAllNodesWithText("Drill", substring = true).assertCountEquals(0)
        // Replacement clears the field first, so the query becomes "Saw" and not "HamSaw".
        rule.onNodeWithTag("browse.search").performTextReplacement("Saw")
        rule.awaitShown(hasText("No results"))
    }
}
