/*
 * Bundles the arguments of a prepare-connection request; trackingOwner is nullable, matching the
 * nullable parameter of prepareConnection.
 */
package com.norsarix.sync

import com.norsarix.storage.ReplicaCheckpointDocument
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaOwnerId

internal data class ConnectionPrepareHttpRequest(
    val inventory: ReplicaInventoryId,
    val checkpoint: ReplicaCheckpointDocument,
    val trackingOwner: ReplicaOwnerId?
)
