package com.norsarix.app.ui.browse

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import com.norsarix.app.MainActivity
import com.norsarix.app.ui.addItem
import com.norsarix.app.ui.await
import com.norsarix.app.ui.openInventory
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
        rule.onAllNodesWithText("Drill", substring = true).assertCountEquals(1)
        rule.onNodeWithTag("browse.search").performTextInput("Ham")
        rule.await("result") { rule.onAllNodes(hasText("Hammer") and SemanticsMatcher("result") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("browse.result.") == true }) }
        rule.onAllNodesWithText("Drill", substring = true).assertCountEquals(0)
    }
}
