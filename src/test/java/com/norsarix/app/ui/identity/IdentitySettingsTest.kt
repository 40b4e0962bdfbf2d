package com.norsarix.app.ui.identity

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.printToString
import com.norsarix.app.MainActivity
import com.norsarix.app.ui.await
import com.norsarix.app.ui.shown
import com.norsarix.app.ui.until
import com.norsarix.app.ui.useLocally
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentitySettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun localPersonSeesSignedOutState() {
        compose.useLocally()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("inventories.settings").performClick()
        compose.await("settings.content")
        compose.onNodeWithTag("settings.content").performScrollToNode(hasTestTag("settings.identity"))
        compose.onNodeWithTag("settings.identity").performClick()
        try { compose.until { compose.shown(hasText("uses Inventor on this device only", substring = true)) } } finally { println(compose.onRoot().printToString()) }
    }
}
