package com.norsarix.app.ui.quickadd

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.CloudApp
import com.norsarix.app.awaitShown
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuickAddScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun photoIsSavedWhereThePlacementSuggests() = CloudApp(compose.activity, "google-oauth2|501").use { app ->
        app.show(compose) { QuickAddScreen({}, QuickAddViewModel(app.repository, SavedStateHandle(), app.telemetry)) }
        compose.awaitShown(hasText("Take photo"), 60)
        app.offerPhoto(compose.activity.cacheDir)
        compose.onNodeWithTag("quickAdd.capture").performClick()
        compose.onNodeWithTag("camera.shutter").performClick()
        compose.awaitShown(hasText("Red item"), 60)
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.awaitShown(hasText("Saved"), 60)
        val saved = app.local.snapshot(app.inventory).items.values.single { it.name == "Red item" }
        assertEquals(app.shelf, app.local.item(app.inventory, saved.id).parentId)
        assertEquals(1, saved.photos.size)
    }
}
