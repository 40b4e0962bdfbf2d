/*
 * Bundles a snapshot item, its detail rows, an inventory snapshot and a kind label, and
 * retainedEnvelope hands the whole record to EditingDocumentCodec.snapshot for JSON encoding.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.DetailReadRow
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.SnapshotItem

data class EditorSnapshotDocument(
    val item: SnapshotItem,
    val rows: List<DetailReadRow>,
    val inventory: InventorySnapshot,
    val kindLabel: String,
) {
    fun retainedEnvelope(): JsonObject = EditingDocumentCodec.snapshot(this)
}
