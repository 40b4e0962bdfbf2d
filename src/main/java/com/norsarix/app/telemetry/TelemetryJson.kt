/*
 * Builds a Gson JSON array by encoding each value in iteration order.
 */
package com.norsarix.app.telemetry

import com.google.gson.JsonArray
import com.google.gson.JsonElement

object TelemetryJson {
    fun <T> array(values: Iterable<T>, encode: (T) -> JsonElement): JsonArray =
        JsonArray().apply { values.forEach { add(encode(it)) } }
}
