/*
 * Gives the two outcomes of admitting a connection: a finished snapshot, or the blob ids still
 * missing.
 */
package com.norsarix.sync

import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaSnapshotDocument

internal sealed interface ConnectionAdmission {
    data class Complete(val snapshot: ReplicaSnapshotDocument) : ConnectionAdmission
    data class Pending(val missingBlobs: List<ReplicaBlobId>) : ConnectionAdmission
}
