/*
 * Holds each PresetRequest field, plus a version, as an untyped Gson JSON element.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class PresetRequestDocument(
    val version: JsonElement,
    val id: JsonElement,
    val presetId: JsonElement,
    val previous: JsonElement,
    val change: JsonElement,
)
