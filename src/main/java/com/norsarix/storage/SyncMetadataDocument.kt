/*
 * Holds decoded synchronization metadata, with each member defaulting to what SyncMetadataCodec
 * produces when that key is absent.
 */
package com.norsarix.storage

data class SyncMetadataDocument(
  val custody: Map<ReplicaOperationId, ReplicaReceiptDocument> = emptyMap(),
  val inbox: ReplicaCheckpointDocument? = null,
  val pendingSnapshots: List<ReplicaSnapshotDocument> = emptyList(),
  val pendingReason: ReplicaRetentionReason? = null,
  val creationPending: Boolean = false,
  val dismissed: Set<ReplicaOperationId> = emptySet(),
  val replacements: Map<ReplicaOperationId, ReplicaOperationId> = emptyMap(),
)
