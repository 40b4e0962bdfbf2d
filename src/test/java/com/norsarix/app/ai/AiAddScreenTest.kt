package com.norsarix.app.ai

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norsarix.app.CloudApp
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.tap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.AiService

@RunWith(RobolectricTestRunner::class)
class AiAddScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The quick-add entry only exists once the add menu is open, so the two taps must run in this
     * order.
     */
    private fun openQuickAdd(app: CloudApp) {
        app.open()
        compose.tap("browse.addRoot"); compose.tap("browse.addMenu.quickAdd")
    }

    /**
     * With entitled false the Person is never added to AiService.entitled, so the screen shows the
     * explanation before any photo.
     */
    @Test fun personWithoutTheEntitlementIsToldSo() = CloudApp(compose, "google-oauth2|503", entitled = false).use { app ->
        openQuickAdd(app)
        // Waits 60 seconds instead of the default 20.
        compose.awaitShown(hasText(AiAccess.EntitlementRequired.explanation), 60)
    }

    @Test fun refusedAnalysisKeepsTheShotForARetry() = CloudApp(compose, "google-oauth2|506").use { app ->
        openQuickAdd(app)
        compose.awaitShown(hasText("Take photo"), 60)
        // Entitlement is removed only after the screen is up, so the refusal comes from the
        // analysis request.
        AiService.entitled -= app.person
        compose.tap("quickAdd.capture")
        app.takePhoto()
        compose.awaitShown(hasText(AiAccess.EntitlementRequired.explanation), 60)
        // Entitlement comes back before Retry, and the retry must reuse the kept shot, since no
        // new photo is taken.
        AiService.entitled += app.person
        compose.onNodeWithText("Retry analysis").performClick()
        compose.awaitShown(hasText("Red item"), 60)
    }
}
