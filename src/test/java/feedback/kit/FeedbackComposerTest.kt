/*
 * Robolectric tests that drive the feedback composer end to end through a Compose rule on a real
 * ComponentActivity. Each test goes through openComposer, which sets up FeedbackKit with a server
 * URL, shows the given content, attaches the activity and opens the composer with a generated PNG.
 * It then waits with settle until the controller reports composing. The tests cover four cases: a
 * report reaching a local FeedbackServer, on-screen controls offered as snap boxes, an error on a
 * failed submit, and a cancelled submit leaving the next composer alone. The controller is shared
 * state, so @After cancels it after every test.
 */
package feedback.kit

import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.sun.net.httpserver.HttpServer
import feedback.server.FeedbackServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackComposerTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * FeedbackKit.controller outlives a test, so cancelling here keeps a composer left open from
     * reaching the next test.
     */
    @After
    fun closeComposer() = FeedbackKit.controller.cancel()

    private fun openComposer(serverUrl: String, content: @Composable () -> Unit = {}) {
        FeedbackKit.init(compose.activity.application, FeedbackConfig(serverUrl, "inventor", "c0ffee"))
        compose.setContent(content)
        compose.runOnUiThread {
            FeedbackKit.attach(compose.activity)
            // The 1440x2560 image gives the screenshot-size assertion its numbers: the longest
            // side, 2560, comes back as 1080.
            FeedbackKit.openComposer(screenshotPng(tmp.newFile("shot.png"), 1440, 2560))
        }
        // Opening completes asynchronously, so the title is checked only once the controller says
        // it is composing.
        compose.settle { FeedbackKit.controller.isComposing }
        compose.onNodeWithText("Send feedback").assertExists()
    }

    @Test
    fun submitsMessageAnnotationAndScreenshotToServer() {
        val dir = tmp.newFolder("server")
        // Port 0 binds a free port. use() stops the server even when an assertion fails.
        FeedbackServer(0, dir).use { server ->
            openComposer("http://127.0.0.1:${server.port}")
            compose.onNodeWithText("What happened? (optional)").performTextInput("Save button is cut off")
            compose.onNodeWithContentDescription("Screenshot").performTouchInput {
                // The diagonal drag spans 80 px around the centre and yields exactly one region,
                // hence "Regions (1)".
                swipe(center - Offset(40f, 40f), center + Offset(40f, 40f), 300)
            }
            compose.onNodeWithText("Regions (1)").assertExists()
            compose.onNodeWithText("Submit").performClick()
            compose.settle { !FeedbackKit.controller.isOpen }

            val stored = File(dir, "reports").listFiles()!!.single()
            val report = JSONObject(File(stored, "report.json").readText())
            assertEquals("Save button is cut off", report.getString("message"))
            val region = report.getJSONArray("annotations").getJSONObject(0)
            // The annotation coordinates are checked against 1000, so the region must have a
            // positive width and end no further right than 1000.
            assertTrue(region.getDouble("w") > 0 && region.getDouble("x") + region.getDouble("w") <= 1000)
            assertEquals("inventor", report.getJSONObject("session").getString("appId"))
            val image = ImageIO.read(File(stored, "screenshot.jpg"))
            assertEquals(1080, maxOf(image.width, image.height))
        }
    }

    @Test
    fun theScreensControlsAreOfferedAsBoxes() {
        // A device shows the activity's window; Robolectric leaves it hidden, and accessibility
        // lookups pass over a hidden window.
        compose.runOnUiThread {
            val root = compose.activity.window.decorView.viewRootImpl
            // This must run before openComposer, or the Save button is not visible when the snap
            // boxes are collected.
            root.javaClass.getMethod("dispatchAppVisibility", Boolean::class.java).invoke(root, true)
        }
        openComposer("") { Button(onClick = {}) { Text("Save") } }
        val open = FeedbackKit.controller.state.value as ComposerUiState.Open
        // The first argument is the failure message, so a miss prints every box that was found.
        assertTrue(open.snapBoxes.toString(), open.snapBoxes.any { it.label == "Save" })
    }

    @Test
    fun failedSubmitKeepsComposerOpenWithError() {
        // An empty URL makes the submit fail without any network traffic.
        openComposer("")
        compose.onNodeWithText("Submit").performClick()
        compose.settle { (FeedbackKit.controller.state.value as? ComposerUiState.Open)?.error != null }
        compose.onNodeWithText("Feedback server URL is empty").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.settle { !FeedbackKit.controller.isOpen }
    }

    @Test
    fun aSubmitCancelledMidRequestLeavesTheNextComposerAlone() {
        // received marks the request arriving, answer releases the handler, and answered marks the
        // reply as sent.
        val received = CountDownLatch(1)
        val answer = CountDownLatch(1)
        val answered = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            received.countDown()
            // Blocking here keeps the first submit in flight while the test cancels it and opens
            // the next composer.
            answer.await()
            // A 500 with length -1 sends no body, so the old submit ends in failure.
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
            answered.countDown()
        }
        server.start()
        try {
            openComposer("http://127.0.0.1:${server.address.port}")
            compose.onNodeWithText("Submit").performClick()
            check(received.await(10, TimeUnit.SECONDS))
            compose.runOnUiThread {
                FeedbackKit.controller.cancel()
                FeedbackKit.openComposer(screenshotPng(tmp.newFile("next.png"), 1440, 2560))
            }
            compose.settle { FeedbackKit.controller.isComposing }
            answer.countDown()
            check(answered.await(10, TimeUnit.SECONDS))
            // About 500 ms of idling gives the late failure time to reach the controller before
            // the new state is read.
            repeat(25) { Thread.sleep(20); compose.waitForIdle() }
            val next = FeedbackKit.controller.state.value as ComposerUiState.Open
            assertNull(next.error)
            // The late failure of the old submit must not clear this composer's error or remove
            // its screenshot.
            assertTrue(next.screenshot.exists())
        } finally {
            server.stop(0)
        }
    }
}

/**
 * Writes an all-black RGB PNG of the given size and returns the same file.
 */
internal fun screenshotPng(file: File, width: Int, height: Int): File =
    file.also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }

/** Waits for [condition] while the main looper runs what other threads posted to it. */
internal fun ComposeTestRule.settle(condition: () -> Boolean) {
    // Each round sleeps 20 ms and then idles the main looper. After 10 s it throws an
    // IllegalStateException.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        Thread.sleep(20)
        waitForIdle()
    }
}
