/*
 * Adds a new kind through the inventory setup editor. It types the name, adds it, reviews, and
 * saves. It then checks that the kind named Garage is visible on the browse screen, which shows
 * the saved setup reaches browsing.
 */
package com.norsarix.app.ui.setups

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.openInventory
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
class InventorySetupTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun savesSetupChange() {
        rule.openInventory()
        rule.tapText("Settings"); rule.tap("settings.setup")
        // The kind has to be added before Review, or the review would contain no change to save.
        rule.type("setup.newKind", "Garage"); rule.tapText("Add Kind")
        rule.tapText("Review"); rule.tapText("Save")
        // Waiting for the confirmation ensures the save finished before the screen is left.
        rule.awaitShown(hasText("Setup saved"))
        rule.tapText("Back"); rule.tapText("Browse")
        rule.awaitShown(hasText("Garage"))
    }
}
