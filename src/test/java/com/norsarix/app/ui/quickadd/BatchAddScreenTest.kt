/*
 * Drives batch add in a CloudApp. Each test opens batch from the add menu and waits until no
 * progress bar shows, then takes shots, reviews them and acts on shot 0. The first test takes a
 * red and a blue shot, approves one, discards the other and finishes. The local snapshot must then
 * hold only Red item with one photo, besides the shelf. The second test corrects one shot's kind
 * to Lamp in the correction sheet and expects "Kind: Lamp" to show.
 */
package com.norsarix.app.ui.quickadd

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.norsarix.app.CloudApp
import com.norsarix.app.awaitShown
import com.norsarix.app.awaitThat
import com.norsarix.app.shows
import com.norsarix.app.ui.tap
import java.awt.Color
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchAddScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Approves one shot and discards the other, then checks which item was saved.
     */
    @Test fun oneOfTwoShotsIsApprovedAndTheOtherDiscarded() = CloudApp(compose, "google-oauth2|504").use { app ->
        app.open()
        compose.tap("browse.addRoot"); compose.tap("browse.addMenu.batch")
        // A shot taken while the session loads is not kept.
        compose.awaitThat { !compose.shows(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)) }
        // forEachIndexed gives index 0 and then 1, so the counters waited for are "1 shots taken"
        // and then "2 shots taken".
        listOf(Color.RED, Color.BLUE).forEachIndexed { shots, subject ->
            app.takePhoto(subject)
            compose.awaitShown(hasText("${shots + 1} shots taken"), 60)
        }
        compose.tap("batch.review")
        // Each shot's analysis must finish before it can be opened, so both names are awaited.
        compose.awaitShown(hasText("Red item"), 60)
        compose.awaitShown(hasText("Blue item"), 60)
        compose.onNodeWithTag("batch.shot.0").performClick()
        // Approve stays disabled until the opened shot is ready, so this waits for it to become
        // enabled.
        compose.awaitShown(hasTestTag("batch.approve") and isEnabled(), 60)
        compose.onNodeWithTag("batch.approve").performScrollTo().performClick()
        compose.awaitShown(hasText("Added 1 so far"), 60)
        // The final assertion shows that the approved shot was Red item, so this second tap on
        // batch.shot.0 reaches the remaining shot.
        compose.onNodeWithTag("batch.shot.0").performClick()
        compose.tap("batch.discard")
        // Done must be enabled and no shot may be left; discarding removes the last batch.shot.0.
        compose.awaitThat { compose.shows(hasTestTag("batch.done") and isEnabled()) && !compose.shows(hasTestTag("batch.shot.0")) }
        compose.onNodeWithTag("batch.done").performClick()
        compose.awaitShown(hasTestTag("browse.title"))
        // Leaves out the shelf so that only items the batch saved are compared.
        val items = app.local.snapshot(app.inventory).items.values.filter { it.id != app.shelf }
        // Only the approved shot became an item; the discarded Blue item was not saved.
        assertEquals(listOf("Red item" to 1), items.map { it.name to it.photos.size })
    }

    /**
     * Corrects the kind of one analysed shot to Lamp and checks that the change is shown.
     */
    @Test fun aShotsKindIsCorrectedAndSaved() = CloudApp(compose, "google-oauth2|505").use { app ->
        app.open()
        compose.tap("browse.addRoot"); compose.tap("browse.addMenu.batch")
        // The same guard as above, because a shot taken while the session loads is not kept.
        compose.awaitThat { !compose.shows(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)) }
        app.takePhoto()
        // The counter is built from the number of shots, so a single shot still reads "1 shots
        // taken".
        compose.awaitShown(hasText("1 shots taken"), 60)
        compose.tap("batch.review")
        compose.awaitShown(hasText("Red item"), 60)
        compose.onNodeWithTag("batch.shot.0").performClick()
        // Correction is offered only once the shot is ready, so this waits for it to be enabled.
        compose.awaitShown(hasText("Correct kind & location") and isEnabled(), 60)
        compose.onNodeWithText("Correct kind & location").performScrollTo().performClick()
        compose.awaitShown(hasTestTag("addCorrection.content"), 60)
        // Scrolls the correction content until the Lamp option is reached, before clicking it.
        compose.onNodeWithTag("addCorrection.content").performScrollToNode(hasContentDescription("Kind option: Lamp."))
        compose.onNode(hasContentDescription("Kind option: Lamp.")).performClick()
        // The selected-kind description confirms that the click took effect before the save.
        compose.awaitShown(hasContentDescription("Selected Kind: Lamp."), 60)
        compose.onNodeWithTag("addCorrection.content").performScrollToNode(hasText("Save correction"))
        // Save correction may still be disabled right after the selection, so this waits for it to
        // be enabled.
        compose.awaitShown(hasText("Save correction") and isEnabled(), 60)
        compose.onNodeWithText("Save correction").performClick()
        // "Kind: Lamp" showing afterward confirms that the corrected kind was saved.
        compose.awaitShown(hasText("Kind: Lamp"), 60)
    }
}
