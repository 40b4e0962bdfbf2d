/*
 * Holds an entry's raw JSON fields. Both accessors throw input_shape when the entry was not an
 * object, and required also throws when the field is missing.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class DraftEntryDocument(
    val objectShape: Boolean,
    val definitionId: JsonElement?,
    val id: JsonElement?,
    val label: JsonElement?,
    val value: JsonElement?,
    val choices: JsonElement?,
) {
    fun required(field: JsonElement?): JsonElement =
        if (objectShape) field ?: throw Invalid("input_shape") else throw Invalid("input_shape")

    fun optionalChoices(): JsonElement? =
        if (objectShape) choices else throw Invalid("input_shape")
}
