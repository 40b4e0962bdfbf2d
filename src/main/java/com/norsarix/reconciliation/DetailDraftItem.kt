/*
 * Holds an item's id, its kind id and its snapshot details.
 */
package com.norsarix.reconciliation

data class DetailDraftItem(
    val id: String,
    val kindId: String,
    val details: List<SnapshotDetail>,
)
