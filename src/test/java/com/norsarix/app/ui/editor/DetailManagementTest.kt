/*
 * Uses editItem from ItemEditorTest to give Light the extra detail Colour: Red while keeping its
 * name. It then opens detail management and goes through "Use Same Standard", Review and Save. A
 * "Remove" button appearing marks that the flow finished.
 */
package com.norsarix.app.ui.editor

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.addItem
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class DetailManagementTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun promotesExtraDetail() {
        rule.openInventory()
        rule.addItem("Light")
        rule.editItem("Light", "Light")
        rule.tap("nodeDetail.menu"); rule.tap("nodeDetail.menu.details")
        rule.tapText("Use Same Standard")
        rule.tapText("Review")
        rule.tapText("Save")
        rule.awaitShown(hasText("Remove"))
    }
}
