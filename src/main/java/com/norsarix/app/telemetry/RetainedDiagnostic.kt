/*
 * Pairs a diagnostic event with its source, an optional share generation and a UUID.
 */
package com.norsarix.app.telemetry

import java.util.UUID

data class RetainedDiagnostic(
    val source: String,
    val event: DiagnosticEvent,
    val shareGeneration: Long?,
    val id: UUID,
)
