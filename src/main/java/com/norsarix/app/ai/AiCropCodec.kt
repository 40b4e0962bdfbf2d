/*
 * Converts a CropBox to and from a JSON object with four string fields, and to and from AiBounds
 * measured in thousandths. decode treats null or JSON null as no crop and rejects any other shape
 * with IllegalArgumentException.
 */
package com.norsarix.app.ai

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.app.portrait.CropBox
import kotlin.math.min

object AiCropCodec {
    fun encode(box: CropBox) =
        JsonObject().apply {
            // Coordinates are written as strings, because coordinate only accepts string
            // primitives when reading them back.
            addProperty("l", box.l.toString())
            addProperty("t", box.t.toString())
            addProperty("w", box.w.toString())
            addProperty("h", box.h.toString())
        }

    fun decode(value: JsonElement?) =
        if (value == null || value.isJsonNull) null else decodeRetainedCrop(value)

    private fun decodeRetainedCrop(element: JsonElement): CropBox {
        require(element.isJsonObject)
        val value = element.asJsonObject
        // The keys must be exactly these four; a missing or extra key fails.
        require(value.keySet() == setOf("l", "t", "w", "h"))
        return CropBox(coordinate(value, "l"), coordinate(value, "t"), coordinate(value, "w"), coordinate(value, "h")).clamped()
    }

    private fun coordinate(value: JsonObject, name: String) =
        value[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString?.toFloatOrNull()?.takeIf { it.isFinite() }
            ?: throw IllegalArgumentException("Invalid retained crop")

    /**
     * Example: left 100 and right 400 give l 0.1 and w 0.3.
     */
    fun fromBounds(bounds: AiBounds) =
        CropBox(
            (bounds.left / 1_000.0).toFloat(),
            (bounds.top / 1_000.0).toFloat(),
            ((bounds.right - bounds.left) / 1_000.0).toFloat(),
            ((bounds.bottom - bounds.top) / 1_000.0).toFloat()
        ).clamped()

    /**
     * min caps right and bottom at 1000, so a box that reaches past the edge still passes
     * AiBounds' 0..1000 check.
     */
    fun toBounds(box: CropBox) =
        AiBounds(
            box.l * 1_000.0,
            box.t * 1_000.0,
            min((box.l + box.w) * 1_000.0, 1_000.0),
            min((box.t + box.h) * 1_000.0, 1_000.0)
        )
}
