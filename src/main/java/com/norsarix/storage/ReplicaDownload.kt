package com.norsarix.storage

/**
 * Every missingBlobs entry already passed the 64-hex check when constructed.
 */
data class ReplicaDownload(
    val snapshots: List<ReplicaSnapshotDocument>,
    val missingBlobs: List<ReplicaBlobId>,
)
