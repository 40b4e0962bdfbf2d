package com.norsarix.app.ui.quickadd

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.CloudApp
import com.norsarix.app.shown
import com.norsarix.app.waitUntilShown
import java.awt.Color
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BatchAddScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun oneOfTwoShotsIsApprovedAndTheOtherDiscarded() = CloudApp(compose.activity, "google-oauth2|504").use { app ->
        val viewModel = BatchAddViewModel(SavedStateHandle(), app.repository, app.telemetry)
        var left = false
        app.show(compose) { BatchAddScreen({ left = true }, viewModel) }
        compose.waitUntilShown { !viewModel.uiState.value.loading }
        listOf(Color.RED, Color.BLUE).forEachIndexed { shots, subject ->
            app.offerPhoto(compose.activity.cacheDir, subject)
            compose.onNodeWithTag("camera.shutter").performClick()
            compose.waitUntilShown { shown(hasText("${shots + 1} shots taken")) }
        }
        compose.onNodeWithTag("batch.review").performClick()
        compose.waitUntilShown { shown(hasText("Red item")) && shown(hasText("Blue item")) }
        compose.onNodeWithTag("batch.shot.0").performClick()
        compose.waitUntilShown { shown(hasTestTag("batch.approve")) }
        compose.onNodeWithTag("batch.approve").performScrollTo().performClick()
        compose.waitUntilShown { shown(hasText("Added 1 so far")) }
        compose.onNodeWithTag("batch.shot.0").performClick()
        compose.waitUntilShown { shown(hasTestTag("batch.discard")) }
        compose.onNodeWithTag("batch.discard").performClick()
        compose.waitUntilShown { shown(hasTestTag("batch.done")) && !shown(hasTestTag("batch.shot.0")) }
        compose.onNodeWithTag("batch.done").performClick()
        compose.waitUntilShown { left }
        val items = app.local.snapshot(app.inventory).items.values.filter { it.id != app.shelf }
        assertEquals(listOf("Red item" to 1), items.map { it.name to it.photos.size })
    }
}
