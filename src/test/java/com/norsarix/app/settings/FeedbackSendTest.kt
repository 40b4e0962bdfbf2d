/*
 * Checks that feedback reaches a FeedbackServer on a local port while MainActivity runs under
 * Robolectric. The rule order matters: the temporary folder comes first, then the server rule sets
 * ServiceEndpoints, and only then the compose rule. With LazyApplication, InventorApp is created
 * afterwards and sees the feedback origin. The first test goes from local setup to settings,
 * enables the screenshot service, submits a message and reads the saved report from disk. The
 * second sends the OPEN_COMPOSER broadcast with a screenshot file.
 */
package com.norsarix.app.settings

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.awaitThat
import com.norsarix.app.util.ServiceEndpoints
import feedback.kit.FeedbackCommandReceiver
import feedback.kit.FeedbackKit
import feedback.kit.FeedbackScreenshotService
import feedback.kit.screenshotPng
import feedback.server.FeedbackServer
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Settings' "Send feedback" on a running app: the report lands on the feedback stand-in; the debug build's OPEN_COMPOSER command opens the composer. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON) // InventorApp (which hands FeedbackKit the feedback origin) starts after the setting is set
class FeedbackSendTest {
    /**
     * Order 0, so the folder exists before the server is given it as its storage root.
     */
    @get:Rule(order = 0) val tmp = TemporaryFolder()
    // Outside the compose rule, whose start may already bring the app up.
    @get:Rule(order = 1) val standIn = object : ExternalResource() {
        lateinit var server: FeedbackServer
        override fun before() {
            // Port 0 lets the server take any free port, which is then read back through
            // server.port to build the origin.
            server = FeedbackServer(0, tmp.root)
            // Keeps the built-in API origin and points only the feedback origin at this server.
            ServiceEndpoints.configured = ServiceEndpoints(ServiceEndpoints.builtIn.apiOrigin, "http://127.0.0.1:${server.port}")
        }
        // Clears the setting before closing the server, so a later test does not pick up this
        // origin.
        override fun after() {
            ServiceEndpoints.configured = null
            server.close()
        }
    }
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    @Test fun aMessageSentFromSettingsReachesTheFeedbackServerWithTheScreenshot() {
        val app = ActivityScenario.launch(MainActivity::class.java)
        compose.awaitShown(hasTestTag("first.local"))
        // The local choice may sit below the fold, so it is scrolled into view before the click.
        compose.onNodeWithTag("first.local").performScrollTo().performClick()
        compose.awaitShown(hasTestTag("first.local.confirm"))
        compose.onNodeWithTag("first.local.confirm").performClick()
        compose.awaitShown(hasTestTag("setups.name"))
        // Backing out of the setup screen returns to the Inventory list.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitShown(hasTestTag("inventories.settings"))
        compose.onNodeWithTag("inventories.settings").performClick()
        compose.awaitShown(hasTestTag("settings.content"))
        // The person switches the screenshot service on in Accessibility; the system binds it.
        app.onActivity { Settings.Secure.putString(it.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${it.packageName}/${FeedbackScreenshotService::class.java.name}") }
        val capture = Robolectric.setupService(FeedbackScreenshotService::class.java)
        // onServiceConnected is protected in AccessibilityService, so it is called through
        // reflection to complete the binding the system would do.
        FeedbackScreenshotService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(capture)
        // Robolectric's screenshot buffer can't become a Bitmap: the grab fails and the kit sends its placeholder image.
        shadowOf(capture).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR)
        try {
            compose.onNodeWithTag("settings.content").performScrollToNode(hasTestTag("settings.feedback.send"))
            // This text confirms the settings screen sees the capture service as enabled before
            // feedback is opened.
            compose.awaitShown(hasText("Display capture is on."))
            compose.onNodeWithTag("settings.feedback.send").performClick()
            compose.awaitShown(hasText("What happened? (optional)"))
            compose.onNodeWithText("What happened? (optional)").performTextInput("The shelf list is empty")
            compose.onNodeWithText("Submit").performClick()
            val reports = File(tmp.root, "reports")
            // Polls until exactly one report directory has been written.
            compose.awaitThat { reports.list()?.size == 1 }
            val report = reports.listFiles()!!.single()
            assertEquals("The shelf list is empty", JSONObject(File(report, "report.json").readText()).getString("message"))
            // ImageIO.read returns null for data it cannot decode, so this checks that
            // screenshot.jpg is a readable image.
            assertNotNull(ImageIO.read(File(report, "screenshot.jpg")))
        } finally {
            // Unbinds in finally so the service is released even when an assertion fails.
            capture.onUnbind(null)
        }
    }

    @Test fun theOpenComposerBroadcastToTheRunningAppOpensTheComposer() {
        val app = ActivityScenario.launch(MainActivity::class.java)
        compose.awaitShown(hasTestTag("first.screen"))
        // Writes a 300 by 600 PNG whose path travels in the broadcast extra.
        val shot = screenshotPng(tmp.newFile("cap.png"), 300, 600)
        try {
            // setPackage limits the broadcast to this app, where FeedbackCommandReceiver handles
            // it.
            app.onActivity { it.sendBroadcast(Intent(FeedbackCommandReceiver.ACTION_OPEN_COMPOSER).setPackage(it.packageName).putExtra(FeedbackCommandReceiver.EXTRA_SCREENSHOT, shot.path)) }
            compose.awaitShown(hasText("What happened? (optional)"))
        } finally {
            // Cancels the open composer so it does not outlive the test.
            FeedbackKit.controller.cancel()
        }
    }
}
