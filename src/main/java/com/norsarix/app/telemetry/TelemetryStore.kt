/*
 * Persists telemetry state in one AtomicFile under the given directory, so readers see either the
 * old or the new contents. read never throws; it falls back to defaults or a disabled state. write
 * encodes before opening the file.
 */
package com.norsarix.app.telemetry

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.Charsets

class TelemetryStore(private val directory: File) {
    private val file = AtomicFile(directory.resolve("client-telemetry.json"))

    fun read(): SavedTelemetry {
        return try {
            val raw = file.openRead().bufferedReader().use { it.readText() }
            TelemetryStateCodec.decode(raw)
        } catch (e: FileNotFoundException) {
            // No saved state yet gives defaults; an unreadable existing file disables telemetry.
            if (file.baseFile.exists()) disabled() else SavedTelemetry()
        } catch (e: Exception) {
            // Any read or decode failure turns diagnostics Off.
            disabled()
        }
    }

    fun write(next: SavedTelemetry) {
        val bytes = TelemetryStateCodec.encode(next).toByteArray(Charsets.UTF_8)
        directory.mkdirs()
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (failure: Exception) {
            // failWrite discards the partial temporary file and keeps the previous contents before
            // the failure is rethrown.
            file.failWrite(output)
            throw failure
        }
    }

    private fun disabled(): SavedTelemetry =
        SavedTelemetry(TelemetryPreferences(DiagnosticsMode.Off))
}
