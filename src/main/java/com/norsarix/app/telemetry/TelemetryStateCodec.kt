/*
 * Converts saved telemetry state to and from a version 1 JSON string. decode reads the root
 * record, checks the version, maps the diagnostics name to a mode and rebuilds each retained
 * diagnostic, throwing on any bad or inconsistent row. encode writes the same fields back, so its
 * output passes decode.
 */
package com.norsarix.app.telemetry

import com.google.gson.JsonObject
import com.norsarix.app.data.model.IntegerRecordJson
import java.util.UUID

internal object TelemetryStateCodec {
    fun decode(raw: String): SavedTelemetry {
        val root = IntegerRecordJson.decode(raw).record(
            "version", "diagnostics", "analytics", "generation", "events"
        )
        require(root.field("version").integer() == "1") {
            "Unsupported telemetry state version"
        }
        val mode = when (root.field("diagnostics").text()) {
            "OnDevice" -> DiagnosticsMode.OnDevice
            "Live" -> DiagnosticsMode.Live
            "Off" -> DiagnosticsMode.Off
            else -> error("Invalid Diagnostics choice")
        }
        val generation = root.field("generation").generation()
        val events = root.field("events").asJsonArray.map { element ->
            val row = element.record("source", "event", "shareGeneration", "id")
            val share = row.field("shareGeneration")
                .takeUnless { it.isJsonNull }
                ?.generation()
            // A row's share generation may be null, but it never exceeds the saved generation; for
            // example, generation 3 accepts a share of 3 and rejects 4.
            require(share == null || share <= generation)
            val id = UUID.fromString(row.field("id").text())
            // Round-tripping the ID rejects text that UUID.fromString accepts but that is not the
            // canonical lowercase form toString produces.
            require(id.toString() == row.field("id").text()) {
                "Invalid retained Diagnostic ID"
            }
            RetainedDiagnostic(
                source = row.field("source").text(),
                event = DiagnosticCodec.decode(row.field("event")),
                shareGeneration = share,
                id = id,
            )
        }
        // Two rows with the same ID fail the whole decode.
        require(events.map { it.id }.distinct().size == events.size) {
            "Repeated Diagnostic ID"
        }
        // With diagnostics Off, the saved state must hold no events.
        require(mode != DiagnosticsMode.Off || events.isEmpty())
        return SavedTelemetry(
            preferences = TelemetryPreferences(mode, root.field("analytics").flag()),
            generation = generation,
            events = events,
        )
    }

    fun encode(state: SavedTelemetry): String = JsonObject().apply {
        addProperty("version", 1)
        addProperty("diagnostics", when (state.preferences.diagnostics) {
            DiagnosticsMode.Off -> "Off"
            DiagnosticsMode.OnDevice -> "OnDevice"
            DiagnosticsMode.Live -> "Live"
        })
        addProperty("analytics", state.preferences.analytics)
        addProperty("generation", state.generation)
        add("events", TelemetryJson.array(state.events) { row ->
            JsonObject().apply {
                addProperty("source", row.source)
                add("event", DiagnosticCodec.encode(row.event))
                // A null share generation is written as JSON null, which decode reads back as
                // null.
                addProperty("shareGeneration", row.shareGeneration)
                addProperty("id", row.id.toString())
            }
        })
    }.toString()
}
