/*
 * Checks that the app's telemetry sends HTTP requests only when its switches allow it. The
 * companion starts one MockWebServer on loopback for the whole class, queues two 204 replies and
 * sets ServiceEndpoints.configured to that server's URL. The single test then takes requests in
 * order: none while analytics is off, one analytics upload after enabling it, and one trace upload
 * after diagnostics go Live. AfterClass clears the endpoints and stops the server.
 */
package com.norsarix.app.telemetry

import androidx.test.core.app.ApplicationProvider
import com.norsarix.app.InventorApp
import com.norsarix.app.util.ServiceEndpoints
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientTelemetryTest {
    companion object {
        private val server = MockWebServer()

        @BeforeClass @JvmStatic fun pointApiHere() {
            // Port 0 lets the system choose a free port, which server.url reports below.
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            // One reply for each of the two requests the test expects: the analytics upload and
            // the trace upload.
            repeat(2) { server.enqueue(MockResponse().setResponseCode(204)) }
            ServiceEndpoints.configured = ServiceEndpoints(server.url("/").toString(), "http://127.0.0.1:8001")
        }

        @AfterClass @JvmStatic fun reset() {
            ServiceEndpoints.configured = null
            server.shutdown()
        }
    }

    @Test fun startedClientUploadsAnalyticsOnlyWhileOnAndLiveDiagnostics() {
        // The app started its client on creation; Hilt built its telemetry.
        val telemetry = ApplicationProvider.getApplicationContext<InventorApp>().telemetry.get()
        telemetry.analytics(AnalyticsEvent.Screen(AnalyticsScreen.entries.first()))
        // A null after the one-second wait shows that the Screen event was not sent while
        // analytics was off.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))

        telemetry.setAnalytics(true)
        val analytics = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST /api/analytics", "${analytics.method} ${analytics.path}")
        // The body holds only the sign_in_state event, so the Screen event logged before analytics
        // was enabled was not kept.
        assertEquals("""[{"kind":"sign_in_state","value":"local_only"}]""", analytics.body.readUtf8())

        telemetry.setDiagnostics(DiagnosticsMode.Live)
        telemetry.exception(IllegalStateException())
        val traces = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/traces", traces.path)
        // Only checks that the exception's class name appears somewhere in the trace body.
        assertEquals(true, traces.body.readUtf8().contains("java.lang.IllegalStateException"))
    }
}
