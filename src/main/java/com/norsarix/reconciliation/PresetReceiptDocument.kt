/*
 * Holds a receipt's status and record as raw Gson JSON trees.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class PresetReceiptDocument(
    val status: JsonElement,
    val record: JsonElement,
)
