/*
 * Carries an item's id, kind, details and retained JSON, constructible only within the module.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

data class CorrectionDraftItemInput internal constructor(
    val id: ItemId,
    val kindId: KindId,
    val details: List<ItemDetail>,
    val retainedItem: JsonObject,
)
