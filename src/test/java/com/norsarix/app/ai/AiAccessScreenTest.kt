package com.norsarix.app.ai

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.CloudApp
import com.norsarix.app.shown
import com.norsarix.app.ui.quickadd.QuickAddScreen
import com.norsarix.app.ui.quickadd.QuickAddViewModel
import com.norsarix.app.waitUntilShown
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiAccessScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun personWithoutTheEntitlementIsToldSo() = CloudApp(compose.activity, "google-oauth2|503", entitled = false).use { app ->
        compose.setContent { QuickAddScreen({}, QuickAddViewModel(app.repository, SavedStateHandle(), app.telemetry)) }
        compose.waitUntilShown { shown(hasText(AiAccess.EntitlementRequired.explanation)) }
    }
}
