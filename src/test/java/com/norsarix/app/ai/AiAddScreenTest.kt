package com.norsarix.app.ai

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.CloudApp
import com.norsarix.app.ui.quickadd.QuickAddScreen
import com.norsarix.app.ui.quickadd.QuickAddViewModel
import com.norsarix.app.awaitShown
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.AiService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiAddScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun personWithoutTheEntitlementIsToldSo() = CloudApp(compose.activity, "google-oauth2|503", entitled = false).use { app ->
        compose.setContent { QuickAddScreen({}, QuickAddViewModel(app.repository, SavedStateHandle(), app.telemetry)) }
        compose.awaitShown(hasText(AiAccess.EntitlementRequired.explanation), 60)
    }

    @Test fun refusedAnalysisKeepsTheShotForARetry() = CloudApp(compose.activity, "google-oauth2|506").use { app ->
        app.show(compose) { QuickAddScreen({}, QuickAddViewModel(app.repository, SavedStateHandle(), app.telemetry)) }
        compose.awaitShown(hasText("Take photo"), 60)
        AiService.entitled -= app.person
        app.offerPhoto(compose.activity.cacheDir)
        compose.onNodeWithTag("quickAdd.capture").performClick()
        compose.onNodeWithTag("camera.shutter").performClick()
        compose.awaitShown(hasText(AiAccess.EntitlementRequired.explanation), 60)
        AiService.entitled += app.person
        compose.onNodeWithText("Retry analysis").performClick()
        compose.awaitShown(hasText("Red item"), 60)
    }
}
