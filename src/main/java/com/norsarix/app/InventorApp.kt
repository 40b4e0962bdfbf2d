/*
 * Starts telemetry, runtime diagnostics, identity analytics and the feedback widget once per
 * process, but only while LocalClientErasureHandoff allows normal startup. onCreate tries the
 * start, and startClient can be called again later; clientStarted makes repeat calls do nothing.
 * The three services share telemetryScope, and onTerminate closes the diagnostics handle before
 * cancelling that scope.
 */
package com.norsarix.app

import android.app.Application

import com.norsarix.app.identity.LocalClientErasureHandoff
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.telemetry.IdentityAnalytics
import com.norsarix.app.telemetry.RuntimeDiagnostics
import com.norsarix.app.util.ServiceEndpoints

import dagger.Lazy
import dagger.hilt.android.HiltAndroidApp

import feedback.kit.FeedbackConfig
import feedback.kit.FeedbackKit

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@HiltAndroidApp(Application::class)
class InventorApp : Hilt_InventorApp() {
    @Inject
    lateinit var identityAnalytics: Lazy<IdentityAnalytics>

    @Inject
    lateinit var runtimeDiagnostics: Lazy<RuntimeDiagnostics>

    @Inject
    lateinit var telemetry: Lazy<ClientTelemetry>

    // Telemetry runs for the whole process lifetime, so the scope is process-wide
    // (cancelled in onTerminate) rather than tied to any Activity.
    private val telemetryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var runtimeObservation: AutoCloseable? = null
    /**
     * Set before any service starts, so if a start call throws partway through, later calls still
     * return early.
     */
    private var clientStarted = false

    override fun onCreate() {
        super.onCreate()
        // While erasure blocks startup, nothing starts here, and startClient has to be called once
        // erasure finishes.
        if (LocalClientErasureHandoff.normalStartupAllowed(this)) startClient()
    }

    fun startClient() {
        if (clientStarted) return
        // startClient is public, so the erasure gate is checked again here and throws
        // IllegalStateException if erasure is still pending.
        check(LocalClientErasureHandoff.normalStartupAllowed(this)) {
            "Finish Client erasure before starting normal activity."
        }
        clientStarted = true
        telemetry.get().start(telemetryScope)
        // Only diagnostics returns a handle, which onTerminate closes.
        runtimeObservation = runtimeDiagnostics.get().start(telemetryScope)
        identityAnalytics.get().start(telemetryScope)
        FeedbackKit.init(
            this,
            FeedbackConfig(
                ServiceEndpoints.builtIn.feedbackOrigin,
                "inventor",
                "YOUR_FEEDBACK_WIDGET_ID",
            ),
        )
    }

    override fun onTerminate() {
        // onTerminate is only called in emulated process environments, never on a production device.
        runtimeObservation?.close()
        telemetryScope.cancel()
        super.onTerminate()
    }
}
