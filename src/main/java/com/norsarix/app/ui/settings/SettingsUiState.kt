/*
 * Holds settings state: a fixed gitCommit default, telemetry preferences, and flags for an
 * in-progress or failed telemetry save.
 */
package com.norsarix.app.ui.settings

import com.norsarix.app.telemetry.TelemetryPreferences

data class SettingsUiState(
    val gitCommit: String = "39893873813cc38d4b41eba64b157cbe32a01c4b",
    val telemetry: TelemetryPreferences = TelemetryPreferences(),
    val telemetrySaving: Boolean = false,
    val telemetryError: Boolean = false
)
