/*
 * Pairs the inventory schema and id with the retained envelope JSON object.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

data class ReconciliationBasisDocument(
	val schema: ReconciliationInventorySchema,
	val inventoryId: WireField<InventoryId>,
	val retainedEnvelope: JsonObject,
)
