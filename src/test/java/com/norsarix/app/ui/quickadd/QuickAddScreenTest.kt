/*
 * Runs the quick-add flow against a signed-in cloud app. It opens quick add from the browse
 * screen's add menu, takes a photo, waits for the suggested name "Red item", and saves. Then it
 * reads the local store directly to check the item's parent and its photo count.
 */
package com.norsarix.app.ui.quickadd

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norsarix.app.CloudApp
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.tap
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickAddScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun photoIsSavedWhereThePlacementSuggests() = CloudApp(compose, "google-oauth2|501").use { app ->
        app.open()
        compose.tap("browse.addRoot"); compose.tap("browse.addMenu.quickAdd")
        compose.tap("quickAdd.capture")
        app.takePhoto()
        compose.awaitShown(hasText("Red item"), 60)
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.awaitShown(hasText("Saved"), 60)
        // single fails the test unless exactly one item in the inventory snapshot is named Red
        // item.
        val saved = app.local.snapshot(app.inventory).items.values.single { it.name == "Red item" }
        // The parent is read again through item() rather than from the snapshot entry, and must be
        // app.shelf, the place the screen suggested.
        assertEquals(app.shelf, app.local.item(app.inventory, saved.id).parentId)
        assertEquals(1, saved.photos.size)
    }
}
