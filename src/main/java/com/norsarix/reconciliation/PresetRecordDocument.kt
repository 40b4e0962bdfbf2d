/*
 * Mirrors a record's id, revision and content, plus a version, as raw JSON elements.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class PresetRecordDocument(
    val version: JsonElement,
    val id: JsonElement,
    val revision: JsonElement,
    val content: JsonElement,
)
