package com.norsarix.reconciliation

import com.google.gson.JsonElement

/** JSON object-shape wrapper for one draft choice before field conversion. */
internal data class DraftChoiceDocument(
    val objectShape: Boolean,
    val id: JsonElement?,
    val label: JsonElement?,
    val retired: JsonElement?,
) {
    /**
     * A non-object choice and an absent field both fail as input_shape.
     */
    fun required(field: JsonElement?): JsonElement =
        if (!objectShape || field == null) throw Invalid("input_shape") else field
}
