/*
 * Models three kinds of diagnostic record as a sealed interface, so the codec's when expressions
 * must cover Http, Exception and Anr; only Exception and Anr carry a stack of code locations.
 */
package com.norsarix.app.telemetry

sealed interface DiagnosticEvent {
    data class Http(
        val timestamp: ULong,
        val durationMs: ULong,
        val method: String,
        val path: String,
        val statusCode: UShort,
        val error: String?,
    ) : DiagnosticEvent

    data class Exception(
        val kind: ExceptionKind,
        val timestamp: ULong,
        val exception: String,
        val stack: List<CodeLocation>,
    ) : DiagnosticEvent

    data class Anr(
        val timestamp: ULong,
        val stack: List<CodeLocation>,
    ) : DiagnosticEvent
}
