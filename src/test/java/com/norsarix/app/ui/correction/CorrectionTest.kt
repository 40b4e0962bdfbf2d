/*
 * Adds item Shade, opens its detail and changes its kind to Lamp through the correction flow's
 * review step. The test passes when the detail menu is back and "Lamp" shows.
 */
package com.norsarix.app.ui.correction

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.addItem
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapTagged
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CorrectionTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun savesCorrectionReview() {
        rule.openInventory()
        rule.addItem("Shade")
        rule.tapTagged("node.card.", "Shade")
        rule.tap("nodeDetail.menu"); rule.tap("nodeDetail.menu.correct")
        // The kind option is found by its tag prefix together with its text, so only the option
        // showing "Lamp" is tapped.
        rule.tap("correction.changeKind"); rule.tapTagged("correction.kind.", "Lamp")
        rule.tap("correction.review"); rule.tap("correction.save")
        // The detail menu showing again means the save closed the correction screen.
        rule.awaitShown(hasTestTag("nodeDetail.menu"))
        rule.awaitShown(hasText("Lamp"))
    }
}
