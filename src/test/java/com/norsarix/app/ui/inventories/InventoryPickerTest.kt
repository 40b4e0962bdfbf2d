/*
 * Covers creating and renaming local inventories. Two tests run createLocally, one in the default
 * configuration and one with wide qualifiers, so both layouts must reach a listed row. Skipping
 * setup must show General on the review step. Rename uses the id that createLocally takes from the
 * row's tag to find that row's rename button and the row itself.
 */
package com.norsarix.app.ui.inventories

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norsarix.app.MainActivity
import com.norsarix.app.ui.createLocally
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.useLocally
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class InventoryPickerTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun wizardCreatesListedLocalInventory() {
        compose.createLocally("Garage")
    }

    @Test
    @Config(qualifiers = "w800dp-h1400dp")
    fun wizardOnAWideScreenCreatesListedLocalInventory() {
        compose.createLocally("Garage")
    }

    @Test
    fun skippingSetupCreatesWithGeneralSetup() {
        compose.useLocally()
        compose.onNodeWithTag("setups.name").performTextInput("Shed")
        compose.onNodeWithTag("setups.skip").performClick()
        // Skip goes straight to review, which must name the General setup.
        compose.onNodeWithTag("setups.review.setup").assertTextEquals("Setup: General")
        compose.onNodeWithTag("setups.review.save").performClick()
        // Excluding the setups.name field, which still shows "Shed", makes the match the listed
        // inventory instead of the input.
        compose.awaitShown(hasText("Shed", substring = true) and !hasTestTag("setups.name"))
    }

    @Test
    fun renameChangesListedName() {
        val id = compose.createLocally("Garage")
        // The rename button is disabled at first, so this waits until it becomes enabled.
        compose.awaitShown(hasTestTag("inventories.rename.$id") and isEnabled())
        compose.onNodeWithTag("inventories.rename.$id").performClick()
        compose.onNodeWithTag("inventories.name").performTextReplacement("Workshop")
        compose.onNodeWithTag("inventories.save").performClick()
        // Matching by the row tag with the id checks that the same inventory, not a new one, shows
        // the new name.
        compose.awaitShown(hasTestTag("inventories.row.$id") and hasText("Workshop", substring = true))
        // The name field being gone shows that the rename dialog closed after the save.
        compose.onNodeWithTag("inventories.name").assertDoesNotExist()
    }
}
