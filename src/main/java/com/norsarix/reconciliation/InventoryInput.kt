package com.norsarix.reconciliation

import com.google.gson.JsonElement

/** Every structured field is kept as the received JSON. */
data class InventoryInput(
    val schema: JsonElement,
    val inventoryId: JsonElement,
    val name: JsonElement,
    val setup: JsonElement,
    val owners: JsonElement,
    val defaultOwnerId: JsonElement,
    val items: JsonElement,
    val deletedIds: JsonElement,
    val associations: JsonElement,
)
