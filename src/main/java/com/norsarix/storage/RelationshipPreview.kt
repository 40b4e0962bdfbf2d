package com.norsarix.storage

import com.norsarix.reconciliation.InventorySnapshot

/**
 * Internal, so only storage code builds or reads previews.
 */
internal data class RelationshipPreview(
    val actionId: ReplicaOperationId,
    val checkpointToken: String,
    val snapshot: InventorySnapshot,
)
