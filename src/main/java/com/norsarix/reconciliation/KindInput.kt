/*
 * Mirrors the four fields of Kind, each held as a raw Gson JsonElement.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

data class KindInput(
    val label: JsonElement,
    val root: JsonElement,
    val contains: JsonElement,
    val details: JsonElement,
)
