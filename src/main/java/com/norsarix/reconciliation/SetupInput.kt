package com.norsarix.reconciliation

import com.google.gson.JsonElement

/** Raw Setup input, each part still a JSON element. */
data class SetupInput(
    val kinds: JsonElement,
    val kindOrder: JsonElement,
    val catchAllKindId: JsonElement,
    val icons: JsonElement,
    val initialUnits: JsonElement,
)
