/*
 * Keeps a kind's raw JSON members, including its still-unparsed fields array, until
 * StarterCatalogCodec converts them.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class StarterKindDocument(
    val key: JsonElement,
    val label: JsonElement,
    val icon: JsonElement,
    val catchAll: JsonElement,
    val canContain: JsonElement,
    val fields: JsonElement
)
