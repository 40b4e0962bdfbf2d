/*
 * Pairs local and cloud person ids with an optional tracking owner, checkpoint and completion
 * flag.
 */
package com.norsarix.storage

data class InventoryConnectionRecord(
    val localPersonId: ReplicaPersonId,
    val cloudPersonId: ReplicaPersonId,
    val trackingOwnerId: ReplicaOwnerId?,
    val checkpoint: ReplicaCheckpointDocument,
    val complete: Boolean
)
