/*
 * Tests of session recording. FeedbackKit.recorder receives navigation events from
 * FeedbackNavTracker and network events from FeedbackNetworkInterceptor. A standalone
 * SessionRecorder keeps only its newest events and drops those logged while paused. latestState
 * picks a stored state by key.
 */
package feedback.kit

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRecorderTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun recordsNavigationAndNetworkEvents() {
        // The recorder is shared across tests, so only events after this count are examined.
        val before = FeedbackKit.recorder.snapshot().events.size
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") { }
                composable("item/{id}") { }
            }
            LaunchedEffect(nav) { FeedbackNavTracker.install(nav) }
        }
        compose.runOnIdle { nav.navigate("item/42") }
        compose.waitForIdle()
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setResponseCode(404))
            web.enqueue(MockResponse())
            val client = OkHttpClient.Builder().addInterceptor(FeedbackNetworkInterceptor()).build()
            // The query string is left out of the event name, and the 404 is recorded as
            // statusCode.
            client.newCall(Request.Builder().url(web.url("/items?q=drill")).build()).execute().close()
            // /health is not recorded, so only one network event remains.
            client.newCall(Request.Builder().url(web.url("/health")).build()).execute().close()
        }

        val events = FeedbackKit.recorder.snapshot().events.drop(before)
        val moved = events.last { it.type == "navigation" }
        assertEquals("item/{id}", moved.name)
        // The arguments are stored as a map of the route's placeholders to their values.
        assertEquals(mapOf("id" to "42"), moved.attrs["args"])
        assertEquals(listOf("home", "item/{id}"), moved.attrs["backStack"])
        val calls = events.filter { it.type == "network" }
        assertEquals(listOf("GET /items"), calls.map { it.name })
        assertEquals(404, calls.single().attrs["statusCode"])
    }

    @Test
    fun keepsNewestEventsAndSkipsPausedOnes() {
        // A fixed clock and a capacity of two make the result depend only on order and eviction.
        val recorder = SessionRecorder(clock = { 7L }, maxEvents = 2)
        recorder.lifecycle("a")
        recorder.pause()
        recorder.lifecycle("while-composing")
        recorder.resume()
        recorder.lifecycle("b")
        recorder.lifecycle("c")
        // "while-composing" is dropped by pause. When "c" arrives, "a" is evicted: a, b, c becomes
        // b, c.
        assertEquals(listOf("b", "c"), recorder.snapshot().events.map { it.name })
    }

    @Test
    fun latestStateMatchesExactThenFirstSegmentThenLast() {
        val recorder = SessionRecorder()
        recorder.state("settings.theme.v2", mapOf("dark" to true))
        recorder.state("home", mapOf("items" to 3))
        // There is no exact key "settings/theme", so the match comes from the first segment.
        assertEquals(mapOf("dark" to true), recorder.latestState("settings/theme"))
        assertEquals(mapOf("items" to 3), recorder.latestState("home"))
        // An unknown key falls back to the last state recorded, which is "home".
        assertEquals(mapOf("items" to 3), recorder.latestState("unknown"))
    }
}
