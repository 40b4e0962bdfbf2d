/*
 * Converts diagnostic events to and from Gson JSON: encode builds one object per event, batch
 * turns a list into a JSON array string through encode, and decode reads one object back. When
 * reading, the "kind" string picks the event type. "crash" and "exception" give Exception, "anr"
 * gives Anr, and a missing kind gives Http. Stack frames go through location when writing and
 * through locations when reading.
 */
package com.norsarix.app.telemetry

import com.google.gson.JsonElement
import com.google.gson.JsonObject

object DiagnosticCodec {
    /**
     * Every event goes through encode, so each element has the keys that decode looks for.
     */
    fun batch(events: List<DiagnosticEvent>): String = TelemetryJson.array(events, ::encode).toString()

    fun decode(value: JsonElement): DiagnosticEvent {
        val obj = value.asJsonObject
        val kind = obj.get("kind")?.text()
        // Http encoding writes no kind, so null maps to Http. A kind outside the three known
        // strings reaches else, and error throws IllegalStateException.
        return when (kind) {
            "crash", "exception" -> {
                obj.record("kind", "timestamp", "exception", "stack")
                // Only "crash" and "exception" get here, so any value other than "crash" becomes
                // Handled.
                DiagnosticEvent.Exception(
                    kind = if (obj.field("kind").text() == "crash") ExceptionKind.Crash else ExceptionKind.Handled,
                    timestamp = obj.field("timestamp").unsigned(),
                    exception = obj.field("exception").text(),
                    stack = locations(obj.field("stack")),
                )
            }
            "anr" -> {
                obj.record("kind", "timestamp", "stack")
                DiagnosticEvent.Anr(obj.field("timestamp").unsigned(), locations(obj.field("stack")))
            }
            // Records without a kind are HTTP events.
            null -> {
                // Only error is optional here, because encode writes error only when it is
                // non-null.
                obj.record("timestamp", "durationMs", "method", "path", "statusCode", optional = setOf("error"))
                DiagnosticEvent.Http(
                    timestamp = obj.field("timestamp").unsigned(),
                    durationMs = obj.field("durationMs").unsigned(),
                    method = obj.field("method").text(),
                    path = obj.field("path").text(),
                    statusCode = obj.field("statusCode").integer().toUShort(),
                    error = obj.get("error")?.text(),
                )
            }
            else -> error("Unknown Diagnostic kind")
        }
    }

    fun encode(event: DiagnosticEvent): JsonObject = JsonObject().apply {
        when (event) {
            is DiagnosticEvent.Http -> {
                unsigned("timestamp", event.timestamp)
                unsigned("durationMs", event.durationMs)
                addProperty("method", event.method)
                addProperty("path", event.path)
                // UShort is not a Number, so it is widened to Int before addProperty gets it.
                addProperty("statusCode", event.statusCode.toInt())
                event.error?.let { addProperty("error", it) }
            }
            is DiagnosticEvent.Exception -> {
                // These strings must match the ones decode checks, or written events will not read
                // back.
                addProperty("kind", when (event.kind) {
                    ExceptionKind.Handled -> "exception"
                    ExceptionKind.Crash -> "crash"
                })
                unsigned("timestamp", event.timestamp)
                addProperty("exception", event.exception)
                add("stack", TelemetryJson.array(event.stack, ::location))
            }
            is DiagnosticEvent.Anr -> {
                addProperty("kind", "anr")
                unsigned("timestamp", event.timestamp)
                add("stack", TelemetryJson.array(event.stack, ::location))
            }
        }
    }

    /**
     * Each array element is read as a frame with class, method, file and line. The file is read
     * with nullableText because location may write a null file.
     */
    private fun locations(value: JsonElement): List<CodeLocation> =
        value.asJsonArray.map { element ->
            val frame = element.record("class", "method", "file", "line")
            CodeLocation(
                className = frame.field("class").text(),
                method = frame.field("method").text(),
                file = frame.field("file").nullableText(),
                line = frame.field("line").integer().toInt(),
            )
        }

    internal fun location(frame: CodeLocation): JsonObject = JsonObject().apply {
        addProperty("class", frame.className)
        addProperty("method", frame.method)
        // When file is null, Gson stores a JSON null here.
        addProperty("file", frame.file)
        addProperty("line", frame.line)
    }
}
