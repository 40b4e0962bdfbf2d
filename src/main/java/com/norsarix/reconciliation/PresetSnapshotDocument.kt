/*
 * JSON form of a snapshot; version is declared nullable, so it may be absent.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class PresetSnapshotDocument(
    val version: JsonElement?,
    val records: JsonElement,
)
