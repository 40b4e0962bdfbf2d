package com.norsarix.app.ui.quickadd

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.CloudApp
import com.norsarix.app.awaitShown
import com.norsarix.app.awaitThat
import com.norsarix.app.shows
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
        compose.awaitThat { !viewModel.uiState.value.loading }
        listOf(Color.RED, Color.BLUE).forEachIndexed { shots, subject ->
            app.offerPhoto(compose.activity.cacheDir, subject)
            compose.onNodeWithTag("camera.shutter").performClick()
            compose.awaitShown(hasText("${shots + 1} shots taken"), 60)
        }
        compose.onNodeWithTag("batch.review").performClick()
        compose.awaitShown(hasText("Red item"), 60)
        compose.awaitShown(hasText("Blue item"), 60)
        compose.onNodeWithTag("batch.shot.0").performClick()
        compose.awaitShown(hasTestTag("batch.approve") and isEnabled(), 60)
        compose.onNodeWithTag("batch.approve").performScrollTo().performClick()
        compose.awaitShown(hasText("Added 1 so far"), 60)
        compose.onNodeWithTag("batch.shot.0").performClick()
        compose.awaitShown(hasTestTag("batch.discard"), 60)
        compose.onNodeWithTag("batch.discard").performClick()
        compose.awaitThat { compose.shows(hasTestTag("batch.done") and isEnabled()) && !compose.shows(hasTestTag("batch.shot.0")) }
        compose.onNodeWithTag("batch.done").performClick()
        compose.awaitThat { left }
        val items = app.local.snapshot(app.inventory).items.values.filter { it.id != app.shelf }
        assertEquals(listOf("Red item" to 1), items.map { it.name to it.photos.size })
    }
}
