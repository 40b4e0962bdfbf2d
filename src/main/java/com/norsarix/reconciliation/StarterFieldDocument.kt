/*
 * Keeps a field's raw JSON members until StarterCatalogCodec converts them.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class StarterFieldDocument(
    val key: JsonElement,
    val label: JsonElement,
    val control: JsonElement,
    val unit: JsonElement
)
