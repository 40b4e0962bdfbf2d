package com.norsarix.reconciliation

import com.google.gson.JsonElement

/**
 * Raw, possibly-invalid definition coordinates. Every field except the control is kept as a raw JsonElement
 * (from Gson) so later checks can inspect the actual type.
 */
data class DefinitionInput(
    val id: JsonElement,
    val label: JsonElement,
    val control: DefinitionInputControl,
    val recommended: JsonElement,
    val retired: JsonElement,
    val quantity: JsonElement?,
    val choices: JsonElement?,
    val retainedEnvelope: JsonElement,
)
