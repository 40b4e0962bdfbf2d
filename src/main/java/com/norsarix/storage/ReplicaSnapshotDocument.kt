/*
 * Holds a parsed replica snapshot with nullable fields and checks it against an expected inventory
 * and against the schemas and operation kinds a caller supports.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.SupportedOperationKind

data class ReplicaSnapshotDocument internal constructor(
    val format: Long?,
    val revision: ULong?,
    val checkpoint: ReplicaCheckpointDocument?,
    val receipts: Map<ReplicaOperationId, ReplicaReceiptDocument>?,
    val trackingOwner: ReplicaTrackingOwner,
    val retainedEnvelope: JsonObject
) {
    fun requireInventory(expected: ReplicaInventoryId): ReplicaSnapshotDocument {
        // A null format fails even when the inventory ids match.
        require(format != null && checkpoint?.basis?.inventoryId == expected) {
            "Snapshot belongs to another Inventory"
        }
        return this
    }

    fun isSupportedBy(
        schemas: Set<Int>,
        kinds: Set<SupportedOperationKind>
    ): Boolean {
        // Any missing checkpoint part yields false instead of throwing.
        val admittedCheckpoint = checkpoint ?: return false
        val basis = admittedCheckpoint.basis ?: return false
        val schema = basis.schema ?: return false
        val admittedOperations = admittedCheckpoint.operations ?: return false
        // An operation with a null kind fails, while an empty operation list passes.
        return format == 1L &&
            admittedCheckpoint.format == 2L &&
            schema in schemas &&
            admittedOperations.all { operation ->
                operation.version == 1L &&
                    operation.kind?.supported?.let { it in kinds } == true
            }
    }
}
