/*
 * Pairs a version with content as raw JSON; being private, it is visible only in this file.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

private data class PresetRecordAdvertisement(
    val version: JsonElement,
    val content: JsonElement,
)
