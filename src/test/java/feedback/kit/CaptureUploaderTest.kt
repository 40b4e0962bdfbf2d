/*
 * Uploads a capture to a FeedbackServer on port 0 whose files live in a temporary folder. The test
 * then reads what the server wrote to disk. It checks that the step label, the conditions, the
 * recorder's events and the screenshot bytes all arrived unchanged.
 */
package feedback.kit

import androidx.test.core.app.ApplicationProvider
import feedback.server.FeedbackServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureUploaderTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun uploadsScreenshotAndCaptureEnvelope() {
        val dir = tmp.newFolder("server")
        // use closes the server when the block ends, including when an assertion throws.
        FeedbackServer(0, dir).use { server ->
            val recorder = SessionRecorder().apply { action("step.ready") }
            val config = FeedbackConfig("http://127.0.0.1:${server.port}/", "inventor", "c0ffee")
            // snapshotDump is how the recorder's step.ready event reaches the envelope, where it
            // is checked later under session.events.
            val dump = FeedbackController(recorder, { config }, { Triple("home", emptyMap(), listOf("home")) })
                .snapshotDump(ApplicationProvider.getApplicationContext())
            val envelope = CaptureEnvelope(
                "point-1", "test-1", "step-1", "Open \"Settings\"", "android",
                CaptureConditions("portrait", 1080, 2400, 420, 35, "en-US"), dump,
            )
            val jpeg = tmp.newFile("shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, 1, 2, 3, -1, -39)) }

            // The returned id names the capture's directory under runs/run-7/captures on the
            // server.
            val id = CaptureUploader { config.serverUrl }.uploadCapture("run-7", jpeg, envelope)

            val stored = File(dir, "runs/run-7/captures/$id")
            val capture = JSONObject(File(stored, "capture.json").readText())
            assertEquals("Open \"Settings\"", capture.getString("stepLabel"))
            assertEquals(2400, capture.getJSONObject("conditions").getInt("heightPx"))
            assertEquals("step.ready", capture.getJSONObject("session").getJSONArray("events").getJSONObject(0).getString("name"))
            // The screenshot is compared byte for byte with the file that was uploaded.
            assertArrayEquals(jpeg.readBytes(), File(stored, "screenshot.jpg").readBytes())
        }
    }
}
