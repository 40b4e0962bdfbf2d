/*
 * In a CloudApp for one account, opens the Shelf card, uses Quick Add to capture a photo and waits
 * for the analysis to offer "Red item". After saving, it checks the local snapshot: the new item's
 * parent is the shelf and it has one photo.
 */
package com.norsarix.app.ui.inventorize

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.norsarix.app.CloudApp
import com.norsarix.app.awaitShown
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapTagged
import com.norsarix.app.ui.tapText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventorizeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun photoAnalyzedInsideAPlaceIsSavedThere() = CloudApp(compose, "google-oauth2|502").use { app ->
        app.open()
        compose.tapTagged("node.card.", "Shelf")
        compose.tapText("Quick Add")
        compose.tap("inventorize.capture")
        app.takePhoto()
        // Analysis takes a while, so this uses the longer timeout argument.
        compose.awaitShown(hasText("Red item"), 60)
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.awaitShown(hasText("Saved"), 60)
        // single fails unless exactly one item is named Red item.
        val saved = app.local.snapshot(app.inventory).items.values.single { it.name == "Red item" }
        // Reads the parent from a fresh item lookup, which shows the photo was saved inside the
        // place that was opened.
        assertEquals(app.shelf, app.local.item(app.inventory, saved.id).parentId)
        assertEquals(1, saved.photos.size)
    }
}
