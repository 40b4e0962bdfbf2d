/*
 * Moves conversion data across the JSON wire, reading a number detail and writing a
 * ConversionReview document.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object DetailValueConversionCodec {
    private const val CONTROL = "control"
    private const val DECIMAL = "decimal"
    private const val EXACT = "exact"
    private const val NUMBER = "number"
    private const val PROPOSED = "proposed"
    private const val REQUIRES_CONFIRMATION = "requires_confirmation"
    private const val ROUNDED = "rounded"
    private const val SOURCE = "source"

    private const val TARGET_UNIT = "target_unit"
    private const val UNIT = "unit"
    /**
     * Checks the key set with exact under detail_shape, then requires control to be "number" (else
     * conversion_requires_known_units); the decimal is read as text and the unit may be null.
     */
    fun number(value: JsonObject): DetailValue.Number {
        value.exact(CONTROL, DECIMAL, UNIT, code = "detail_shape")
        requireWire(value[CONTROL] == JsonPrimitive(NUMBER), "conversion_requires_known_units")
        return DetailValue.Number(value[DECIMAL].text(), value[UNIT].stringOrNull())
    }

    /**
     * The source value is converted with toWire; the other five fields are written as JSON
     * primitives.
     */
    fun encode(value: ConversionReview): JsonObject =
        document(
            SOURCE to value.source.toWire(),
            TARGET_UNIT to JsonPrimitive(value.targetUnit),
            EXACT to JsonPrimitive(value.exact),
            PROPOSED to JsonPrimitive(value.proposed),
            ROUNDED to JsonPrimitive(value.rounded),
            REQUIRES_CONFIRMATION to JsonPrimitive(value.requiresConfirmation),
        )
}
