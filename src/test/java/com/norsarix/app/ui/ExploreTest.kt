package com.norsarix.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.norsarix.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ExploreTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun explore() {
        rule.openInventory()
        rule.addItem("Hammer")
        rule.addItem("Drill")
        println(rule.onRoot().printToString())
    }
}
