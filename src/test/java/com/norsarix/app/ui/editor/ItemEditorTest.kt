/*
 * Tests renaming an item and adding an extra detail, and defines editItem, which
 * DetailManagementTest also uses. editItem opens the item's card, goes into the editor and
 * replaces the name. It types "Colour" into the last editable "Extra detail label" field and adds
 * it, then types "Red" into the last editable "Value" field and saves. It waits until "Colour:
 * Red" is shown.
 */
package com.norsarix.app.ui.editor

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.addItem
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapTagged
import com.norsarix.app.ui.tapText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ItemEditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun renamesAndAddsExtraDetail() {
        rule.openInventory()
        rule.addItem("Light")
        rule.editItem("Light", "Desk lamp")
        rule.awaitShown(hasText("Desk lamp"))
    }
}

/** Opens [item] in the editor, renames it to [name], adds the extra detail Colour: Red and saves. */
fun ComposeTestRule.editItem(item: String, name: String) {
    // Opens the detail by the card tag prefix and the item text, so other nodes showing the same
    // text are skipped.
    tapTagged("node.card.", item)
    tap("nodeDetail.menu"); tap("nodeDetail.menu.edit")
    // Waits for the editor's detail fields before typing, because the screen loads after the menu
    // tap.
    awaitShown(hasText("Extra detail label"))
    onNodeWithTag("editor.name").performTextReplacement(name)
    // hasSetTextAction keeps only editable fields, and onLast takes the final one of them that
    // matches.
    onAllNodes(hasText("Extra detail label") and hasSetTextAction()).onLast().performTextInput("Colour")
    tapText("Add extra detail")
    // Fills the last editable Value field after Add extra detail has been tapped.
    onAllNodes(hasText("Value") and hasSetTextAction()).onLast().performTextInput("Red")
    tap("editor.save")
    // The saved detail is shown as "label: value", so this confirms that both texts were stored.
    awaitShown(hasText("Colour: Red"))
}
