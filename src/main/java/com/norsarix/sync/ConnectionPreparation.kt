/*
 * Public result of preparing a connection: either a complete snapshot, or the blob ids still
 * missing; it has the same two cases as ConnectionAdmission.
 */
package com.norsarix.sync

import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaSnapshotDocument

sealed interface ConnectionPreparation {
    data class Complete(val snapshot: ReplicaSnapshotDocument) : ConnectionPreparation
    data class Pending(val missingBlobs: List<ReplicaBlobId>) : ConnectionPreparation
}
