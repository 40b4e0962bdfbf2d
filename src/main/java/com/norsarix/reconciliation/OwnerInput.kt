/*
 * Owner name and personId kept as raw JSON elements, not typed values.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

data class OwnerInput(
    val name: JsonElement,
    val personId: JsonElement
)
