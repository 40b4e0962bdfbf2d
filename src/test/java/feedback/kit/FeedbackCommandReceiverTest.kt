/*
 * Drives FeedbackCommandReceiver with real broadcasts under Robolectric. FeedbackKit is
 * initialized before each test. Each broadcast goes to the app's own package, and the main looper
 * is idled so the receiver runs before any check. The tests look at the composer UI or the
 * exported session file. Clearing FLAG_DEBUGGABLE shows that the export command writes nothing in
 * a non-debuggable build. The composer is cancelled after each test.
 */
package feedback.kit

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackCommandReceiverTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = compose.activity.application

    @Before
    fun init() {
        FeedbackKit.init(app, FeedbackConfig("http://127.0.0.1:9", "inventor", "c0ffee"))
    }

    @After
    fun closeComposer() = FeedbackKit.controller.cancel()

    /**
     * When debuggable is false, only the FLAG_DEBUGGABLE bit is cleared, and the other application
     * flags stay as they were.
     */
    private fun broadcast(action: String, debuggable: Boolean = true, extra: String? = null) {
        // The build is debuggable (aapt --debug-mode); a release build is not.
        if (!debuggable) app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // setPackage limits the broadcast to this app. The screenshot extra stays null unless a
        // path is given.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra(FeedbackCommandReceiver.EXTRA_SCREENSHOT, extra))
        // Idling the main looper delivers the broadcast synchronously, so callers can assert right
        // after it returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openComposerCommandOpensComposerWithGivenScreenshot() {
        compose.setContent { }
        // Content is set and the kit attached on the UI thread before the command arrives, so the
        // composer has an activity to open in.
        compose.runOnUiThread { FeedbackKit.attach(compose.activity) }
        broadcast(FeedbackCommandReceiver.ACTION_OPEN_COMPOSER, extra = screenshotPng(tmp.newFile("cap.png"), 300, 600).path)
        // settle waits until the controller reports composing before the UI is queried.
        compose.settle { FeedbackKit.controller.isComposing }
        compose.onNodeWithText("Send feedback").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        // Cancel must close the controller, or the wait on isOpen does not end.
        compose.settle { !FeedbackKit.controller.isOpen }
    }

    @Test
    fun exportSessionCommandWritesSessionJson() {
        FeedbackKit.recorder.action("export.marker")
        broadcast(FeedbackCommandReceiver.ACTION_EXPORT_SESSION)
        val dump = JSONObject(FeedbackFiles.sessionJson(app).readText())
        assertTrue(dump.getJSONArray("events").toString().contains("export.marker"))
    }

    @Test
    fun commandsAreIgnoredWhenNotDebuggable() {
        broadcast(FeedbackCommandReceiver.ACTION_EXPORT_SESSION, debuggable = false)
        // The session file is absent because the receiver ignored the command.
        assertFalse(FeedbackFiles.sessionJson(app).exists())
    }
}
