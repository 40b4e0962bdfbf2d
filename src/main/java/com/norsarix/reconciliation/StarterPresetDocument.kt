/*
 * Holds a preset's id and kinds as raw Gson JSON elements, not yet decoded.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class StarterPresetDocument(
    val id: JsonElement,
    val kinds: JsonElement,
)
