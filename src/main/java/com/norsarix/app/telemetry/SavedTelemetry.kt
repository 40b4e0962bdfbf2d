package com.norsarix.app.telemetry

/** Locally retained telemetry state, labeled with a generation. */
data class SavedTelemetry(
    val preferences: TelemetryPreferences = TelemetryPreferences(),
    val generation: Long = 0,
    val events: List<RetainedDiagnostic> = emptyList()
)
