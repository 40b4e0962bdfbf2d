/*
 * Holds a choice as received, with its id still a raw JSON element.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

data class ChoiceInput(
    val id: JsonElement,
    val label: String,
    val retired: Boolean?,
)
