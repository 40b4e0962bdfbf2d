package com.norsarix.app.ui.inventorize

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norsarix.app.ui.navigation.AddStartingPlaceTarget
import com.norsarix.app.ui.navigation.InventorizeDestination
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
class InventorizeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun photoAnalyzedInsideAPlaceIsSavedThere() = CloudApp(compose.activity, "google-oauth2|502").use { app ->
        app.show(compose) { InventorizeScreen({}, InventorizeViewModel(InventorizeDestination.savedState(AddStartingPlaceTarget(app.shelf)), app.repository, app.telemetry)) }
        compose.awaitShown(hasText("Take photo"), 60)
        app.offerPhoto(compose.activity.cacheDir)
        compose.onNodeWithTag("inventorize.capture").performClick()
        compose.onNodeWithTag("camera.shutter").performClick()
        compose.awaitShown(hasText("Red item"), 60)
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.awaitShown(hasText("Saved"), 60)
        val saved = app.local.snapshot(app.inventory).items.values.single { it.name == "Red item" }
        assertEquals(app.shelf, app.local.item(app.inventory, saved.id).parentId)
        assertEquals(1, saved.photos.size)
    }
}
