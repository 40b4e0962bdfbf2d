/*
 * Holds a draft value's optional JSON fields; accessors throw Invalid("input_shape") unless
 * objectShape is true and, for required, the field is present.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class DraftValueDocument(
    val objectShape: Boolean,
    val control: JsonElement?,
    val text: JsonElement?,
    val decimal: JsonElement?,
    val unit: JsonElement?,
    val date: JsonElement?,
    val boolean: JsonElement?,
    val choiceId: JsonElement?,
    val retained: RetainedDraftField
) {
    fun required(field: JsonElement?): JsonElement {
        if (!objectShape || field == null) throw Invalid("input_shape")
        return field
    }

    /**
     * Unlike required, a null unit is returned as is; only a non-object shape throws.
     */
    fun optionalUnit(): JsonElement? {
        if (!objectShape) throw Invalid("input_shape")
        return unit
    }
}
