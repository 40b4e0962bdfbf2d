package com.norsarix.storage

import com.norsarix.reconciliation.InventorySnapshot

/**
 * Private to this file, so only code here builds or reads previews.
 */
private data class RelationshipPreview(
    val actionId: ReplicaOperationId,
    val checkpointToken: String,
    val snapshot: InventorySnapshot,
)
