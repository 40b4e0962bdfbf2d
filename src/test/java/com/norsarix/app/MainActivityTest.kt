/*
 * Robolectric tests that drive MainActivity through the first-launch screens, a new local
 * Inventory, Settings, the local erasure handoff and a failed data open. The Compose rule owns no
 * activity, so each test launches MainActivity through ActivityScenario and then waits on test
 * tags or texts with awaitShown. openLocalInventory is the shared path to Browse, and nextStarted
 * catches the intents the app starts from its IO work. The erasure test must switch the
 * Robolectric process name, and then recreate InventorApp, in a fixed order.
 */
package com.norsarix.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norsarix.app.identity.LocalClientErasureActivity
import com.norsarix.app.ui.tap
import java.io.File
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import stubs.keystore.AndroidKeyStoreProvider

/** The start: MainActivity from a first launch to the first screen, Browse and Settings. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule launches nothing itself; it only finds the Compose content of whatever
     * activity the test launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<InventorApp>()

    /** The next activity the app started, once its work (on IO threads) got that far. */
    private fun nextStarted(): Intent {
        // 400 rounds with a 50 ms sleep give about 20 seconds before the test fails.
        repeat(400) {
            // Idling the main looper runs the work posted from IO threads, so a startActivity
            // queued there reaches the shadow application.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity takes the intent off the shadow's queue, so each call sees a
            // different one.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("No activity started")
    }

    /** First launch, "Use on this device only", a new Inventory "Home" opened: Browse with its bottom bar. */
    private fun openLocalInventory(): ActivityScenario<MainActivity> {
        // The scenario is returned so a test can press back through it or close it.
        val activity = ActivityScenario.launch(MainActivity::class.java)
        compose.awaitShown(hasTestTag("first.local"))
        // The option is scrolled into view first, since it may lie below the visible part of the
        // first screen.
        compose.onNodeWithTag("first.local").performScrollTo().performClick()
        compose.tap("first.local.confirm")
        compose.awaitShown(hasTestTag("setups.name"))
        compose.onNodeWithTag("setups.name").performTextInput("Home")
        // Skipping the setup choice leaves the Inventory on the general preset, as
        // inventoryIsCreatedAndSelected in the repository tests shows.
        compose.tap("setups.skip")
        compose.tap("setups.review.save")
        // The wait needs the button to be both present and enabled, because a click on a disabled
        // node does nothing.
        compose.awaitShown(hasText("Open Inventory") and isEnabled())
        compose.onNodeWithText("Open Inventory").performClick()
        compose.awaitShown(hasTestTag("browse.title"))
        return activity
    }

    /**
     * Each Robolectric test starts with empty app data, so a launch must land on the first-launch
     * choice.
     */
    @Test fun firstLaunchShowsTheFirstScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitShown(hasText("Use on this device only"))
    }

    @Test fun aLocalInventoryOpensInBrowseAndSettingsOpensFromItsBottomBarAndBack() {
        val activity = openLocalInventory()
        compose.onNodeWithText("Settings").performClick()
        compose.awaitShown(hasTestTag("settings.content"))
        // Back goes through the dispatcher as a system back would, and Browse coming back shows
        // that Settings sat on top of it.
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitShown(hasTestTag("browse.title"))
    }

    /** Settings' local erasure hands off to the ":erasure" process, which relaunches the Client afresh. */
    @Test fun theRelaunchAfterALocalClientErasureStartsAgainAtTheFirstScreen() {
        Security.addProvider(AndroidKeyStoreProvider())
        val client = openLocalInventory()
        compose.onNodeWithText("Settings").performClick()
        compose.awaitShown(hasTestTag("settings.content"))
        // The erase entry is scrolled to inside the settings container, since it may not be
        // composed or visible until then.
        compose.onNodeWithTag("settings.content").performScrollToNode(hasTestTag("settings.eraseClient.open"))
        compose.tap("settings.eraseClient.open")
        compose.tap("settings.eraseClient.confirm")
        // The handoff happens on IO work, so nextStarted polls until the intent appears.
        val erasure = nextStarted()
        assertEquals(LocalClientErasureActivity::class.java.name, erasure.component?.className)
        // The erasure process stops the Client's process before it erases; the relaunch starts a new one.
        client.close()
        // While the erasure activity runs, the app sees itself in the ":erasure" process, and the
        // name is set back once the relaunch intent is caught.
        ShadowApplication.setProcessName("${app.packageName}:erasure")
        ActivityScenario.launch<LocalClientErasureActivity>(erasure)
        val relaunch = nextStarted()
        ShadowApplication.setProcessName(app.packageName)
        // Only the ERASURE_START extra is checked, not its value.
        assertNotNull(relaunch.getStringExtra("com.norsarix.app.ERASURE_START"))
        // The relaunch stands for a new process, so InventorApp is rebuilt on a fresh Hilt graph
        // before MainActivity starts.
        app.newClientProcess()
        // MainActivity is launched with the relaunch intent itself, so it receives the erasure
        // extra.
        ActivityScenario.launch<MainActivity>(relaunch)
        compose.awaitShown(hasText("Use on this device only"))
    }

    @Test fun localDataThatCannotBeOpenedShowsRetryAndRetryStartsOnceItOpens() {
        // The local database lives in noBackupFilesDir.
        val database = File(app.noBackupFilesDir, "inventories.sqlite")
        // delete only succeeds if the database file already exists, and the directory left in its
        // place cannot be opened as a database.
        check(database.delete() && database.mkdir())
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitShown(hasText("Couldn't open Inventor"))
        // The directory is empty, so delete removes it and the next open can create the database
        // again.
        database.delete()
        // Retry must start again without relaunching the activity.
        compose.onNodeWithText("Retry").performClick()
        compose.awaitShown(hasText("Use on this device only"))
    }
}
