/*
 * Holds the user's telemetry choices: on-device diagnostics and analytics off by default.
 */
package com.norsarix.app.telemetry

data class TelemetryPreferences(
    val diagnostics: DiagnosticsMode = DiagnosticsMode.OnDevice,
    val analytics: Boolean = false,
)
