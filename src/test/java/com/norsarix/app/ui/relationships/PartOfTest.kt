/*
 * Checks that an existing item can be saved as a part of another. It adds Bike and Bell, opens
 * Bike's card, and picks Bell from the existing candidates. After saving, an unlink control for
 * the part has to appear.
 */
package com.norsarix.app.ui.relationships

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.addItem
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tagged
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapTagged
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The tall w400dp-h1400dp window is the only difference from a default Robolectric screen in this
 * class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PartOfTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun savesPartOfLink() {
        rule.openInventory()
        rule.addItem("Bike")
        rule.addItem("Bell")
        rule.tapTagged("node.card.", "Bike")
        rule.tap("relations.addPart"); rule.tap("relations.existing")
        rule.tapTagged("relations.candidate:", "Bell")
        rule.tap("relations.save")
        // Success is judged only by the unlink control showing up, not by reading storage.
        rule.awaitShown(tagged("relations.unlinkPart:"))
    }
}
