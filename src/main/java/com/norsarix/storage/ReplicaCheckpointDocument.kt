/*
 * Holds a decoded checkpoint whose fields are all nullable, so its accessors check that a needed
 * part is present and throw when it is absent. The local factory decodes through
 * ReplicaDocumentCodec and accepts the result only when its basis names the expected inventory.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import java.util.SortedMap

data class ReplicaCheckpointDocument(
    val format: Long?,
    val basis: ReplicaBasisDocument?,
    val operations: List<ReplicaOperationDescriptor>?,
    val revisions: Map<ULong, ReplicaRevisionView>?,
    val committedDeleted: List<ReplicaItemId>?,
    val retainedEnvelope: JsonObject,
) {
    // Highest known revision, or 0 when the revision map is empty.
    val latestRevision: ULong
        get() {
            // A null map fails here with IllegalArgumentException instead of reading as revision
            // 0.
            requireNotNull(revisions) { "Checkpoint has no revision map" }
            return revisions.keys.maxOrNull() ?: 0UL
        }

    fun operationsById(): SortedMap<ReplicaOperationId, ReplicaOperationDescriptor> = sortedMapOf<ReplicaOperationId, ReplicaOperationDescriptor>().also {
        result ->
        requireNotNull(operations) { "Checkpoint has no operation list" }
        for (operation in operations) {
            val identity = requireNotNull(operation.id) { "Intent has no valid identity" }
            val previous = result.put(identity, operation)
            // A duplicate identity is tolerated only when both retained envelopes are equal, and
            // the later descriptor then replaces the earlier one in the map.
            check(previous == null || previous.retainedEnvelope == operation.retainedEnvelope) {
                "Intent identity already has different values."
            }
        }
    }

    companion object {
        fun local(value: JsonObject, expectedInventory: ReplicaInventoryId): ReplicaCheckpointDocument {
            val checkpoint = ReplicaDocumentCodec.checkpoint(value)
            // A missing basis or inventory id compares as null and is rejected.
            require(checkpoint.basis?.inventoryId == expectedInventory) {
                "Connection checkpoint belongs to another Inventory"
            }
            return checkpoint
        }
    }
}
