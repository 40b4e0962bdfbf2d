/*
 * Synchronizes cloud-mode inventories by extending Store with the host and client sides of a
 * replica exchange. A client sends the operations that lack a custody receipt. The host merges
 * them with its stored checkpoint and any held inbox, assigns a new revision, persists state and
 * returns a snapshot, which the client then accepts after checking every custody receipt. A merge
 * that reconciles without being malformed but not to an evaluated state is held, as an inbox on
 * the host or as pending snapshots with a reason on the client, and is merged again on the next
 * exchange. Blob roots by category keep staged photo bytes reachable, and erasing a person's cloud
 * copies sweeps the staged blobs that lose every root.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.Reconciliation
import com.norsarix.reconciliation.ReconciliationResult
import com.norsarix.reconciliation.ReconciliationResultCodec
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.Wire
import java.security.MessageDigest

/**
 * Guard used before sync reads and writes: authorize must pass and the stored mode must equal
 * "cloud"; a null mode fails the check the same way a local inventory does.
 */
private fun Store.cloud(person: String, inventory: String) {
    authorize(person, inventory)
    check(scalar("SELECT mode FROM inventory_state WHERE inventory_id=?", inventory) == "cloud") { "Local-only Inventory does not synchronize." }
}

/**
 * The unsigned latest revision is widened to Long with toLong, so a revision above Long.MAX_VALUE
 * would come out negative.
 */
fun syncRevision(checkpoint: JsonObject): Long =
    ReplicaDocumentCodec.checkpoint(checkpoint).latestRevision.toLong()

fun Store.syncMetadata(person: String, inventory: String): SyncMetadataDocument =
    SyncMetadataCodec.decode(read(person, inventory, Store.InventoryDocumentColumn.SyncMetadata))

/**
 * Performs no checks of its own; every caller in this file has already run cloud inside its own
 * transaction.
 */
fun Store.saveSyncMetadata(inventory: String, value: SyncMetadataDocument) {
    db.execSQL(
        "UPDATE inventory_state SET sync_metadata=? WHERE inventory_id=?",
        arrayOf(Store.encoded(SyncMetadataCodec.encode(value)), inventory),
    )
}

/**
 * Every status decision in this file comes from this evaluation of the checkpoint's retained
 * envelope.
 */
private fun evaluate(checkpoint: ReplicaCheckpointDocument): ReconciliationResult =
    Reconciliation.evaluate(checkpoint.retainedEnvelope)

/**
 * Commits an evaluated checkpoint by rooting its basis and journal operations, recording intent
 * receipts, replacing the current state and storing the checkpoint with committed deletions
 * applied; both callers pass only executions whose status is Evaluated.
 */
private fun Store.persistSync(
    person: String,
    inventory: String,
    checkpoint: ReplicaCheckpointDocument,
    execution: ReconciliationResult,
) {
    // The basis is required before any write, so a checkpoint without one fails before roots or
    // receipts are touched.
    val basis = requireNotNull(checkpoint.basis) { "Checkpoint has no Inventory basis" }
    val state = execution.evaluatedState()
    val executionEnvelope = ReconciliationResultCodec.encode(execution)
    roots(person, inventory, "basis", "basis", basis.retainedEnvelope)
    checkpoint.operationsById().forEach { (operationId, operation) ->
        val id = operationId.value
        roots(person, inventory, "journal", id, operation.retainedEnvelope)
        val payload = Store.encoded(operation.retainedEnvelope)
        // Receipts are write-once: a stored payload must equal the new one, and INSERT OR IGNORE
        // then keeps the first row with its original execution envelope; an identical re-delivered
        // operation passes the check and inserts nothing.
        val old = scalar("SELECT payload FROM intent_receipt WHERE inventory_id=? AND id=?", inventory, id)
        check(old == null || old == payload) { "Intent receipt changed." }
        db.execSQL(
            "INSERT OR IGNORE INTO intent_receipt VALUES(?,?,?,?)",
            arrayOf(inventory, id, payload, Store.encoded(executionEnvelope)),
        )
    }
    // Old state roots are deleted before the new one is added, so only the current state keeps its
    // blobs rooted, while basis and journal roots accumulate.
    db.execSQL("DELETE FROM blob_root WHERE inventory_id=? AND category='state'", arrayOf(inventory))
    roots(person, inventory, "state", "current", state)
    db.execSQL("UPDATE inventory_state SET state=? WHERE inventory_id=?", arrayOf(Store.encoded(state), inventory))
    // The state is written before the checkpoint, and StateWritten marks the point between the two
    // writes.
    hit(Store.Boundary.StateWritten)
    // The stored checkpoint records the ids the execution deleted as committed.
    val committed = ReplicaDocumentCodec.withCommittedDeleted(
        checkpoint,
        execution.deletedIds.map { ReplicaItemId(it.value) },
    )
    db.execSQL(
        "UPDATE inventory_state SET checkpoint=? WHERE inventory_id=?",
        arrayOf(Store.encoded(committed.retainedEnvelope), inventory),
    )
}

/**
 * A held inbox takes precedence over the stored checkpoint, so a peer sees the undecided merge
 * together with the custody receipts and this side's supported schemas and kinds.
 */
private fun Store.snapshot(person: String, inventory: String): ReplicaSnapshotDocument {
    val metadata = syncMetadata(person, inventory)
    val checkpoint = metadata.inbox ?: replicaCheckpoint(person, inventory)
    val identity = trackingOwnerIdentity(person, inventory)
    // An unknown identity omits the owner, a known identity without an owner id is Unlinked, and
    // otherwise the owner id is sent.
    val tracking = when {
        !identity.known -> ReplicaTrackingOwner.Omitted
        identity.ownerId == null -> ReplicaTrackingOwner.Unlinked
        else -> ReplicaTrackingOwner.Identified(ReplicaOwnerId(identity.ownerId))
    }
    return ReplicaDocumentCodec.snapshotEnvelope(
        checkpoint,
        metadata.custody,
        evaluate(checkpoint),
        tracking,
        Reconciliation.supportedSchemas,
        Reconciliation.supportedKinds,
    )
}

/**
 * Returns the person's cloud-mode inventory ids in ascending order, or an empty list when there
 * are none.
 */
fun Store.cloudInventories(person: String): List<String> = synchronized(this) {
    transaction {
        db.rawQuery(
            "SELECT inventory_id FROM inventory_state WHERE person_id=? AND mode='cloud' ORDER BY inventory_id",
            arrayOf(person),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    }
}

/**
 * Reads the stored creationPending flag without calling cloud.
 */
fun Store.pendingCloudCreation(person: String, inventory: String): Boolean =
    synchronized(this) { syncMetadata(person, inventory).creationPending }

fun Store.confirmCloudCreation(person: String, inventory: String) {
    synchronized(this) {
        transaction {
            cloud(person, inventory)
            val metadata = syncMetadata(person, inventory)
            saveSyncMetadata(inventory, metadata.copy(creationPending = false))
            // JournalWritten is reached inside the transaction, and Committed only after the
            // transaction returns, still under the monitor.
            hit(Store.Boundary.JournalWritten)
        }
        hit(Store.Boundary.Committed)
    }
}

fun Store.syncBlob(person: String, inventory: String, blob: String): Pair<String, ByteArray> = synchronized(this) {
    val blobId = ReplicaBlobId(blob).value
    cloud(person, inventory)
    // The photo is returned only if this person staged it and a blob_root row ties it to this
    // inventory; otherwise the call fails with "Photo access denied."
    val media = scalar(
        "SELECT b.media_type FROM staged_blob b WHERE b.person_id=? AND b.blob_id=? AND EXISTS(SELECT 1 FROM blob_root r WHERE r.person_id=b.person_id AND r.inventory_id=? AND r.blob_id=b.blob_id)",
        person,
        blobId,
        inventory,
    ) ?: error("Photo access denied.")
    media to bytes(person, blobId)
}

fun Store.stageSyncBlob(person: String, inventory: String, blob: String, bytes: ByteArray) = synchronized(this) {
    val blobId = ReplicaBlobId(blob).value
    cloud(person, inventory)
    // The blob id must be the lowercase hex SHA-256 of the bytes; each byte formats as two hex
    // digits, so a match is 64 characters, and truncated or altered bytes fail before staging.
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    check(blobId == digest) { "Incomplete or changed Photo bytes." }
    // The bytes are staged under "sync:" followed by the blob id.
    stage(person, inventory, "sync:$blobId", bytes)
}

fun Store.syncRequest(person: String, inventory: String): SyncExchangeDocument = synchronized(this) {
    transaction {
        cloud(person, inventory)
        val metadata = syncMetadata(person, inventory)
        val retained = replicaCheckpoint(person, inventory).operationsById()
        // Only operations without a custody receipt are sent; the collection is empty when every
        // stored operation has one.
        val pending = retained.filterKeys { it !in metadata.custody }.values
        ReplicaDocumentCodec.exchangeEnvelope(pending)
    }
}

fun Store.syncCreationBasis(person: String, inventory: String): InventoryBasisDocument = synchronized(this) {
    transaction {
        cloud(person, inventory)
        // Fails if the stored checkpoint lacks a basis or its basis lacks an inventory id.
        val basis = requireNotNull(replicaCheckpoint(person, inventory).basis) { "Stored checkpoint has no Inventory basis" }
        InventoryBasisDocument(
            requireNotNull(basis.inventoryId) { "Stored checkpoint has no Inventory identity" },
            basis.retainedEnvelope,
        )
    }
}

fun Store.syncSnapshot(person: String, inventory: String): ReplicaSnapshotDocument =
    synchronized(this) { transaction { cloud(person, inventory); snapshot(person, inventory) } }

fun Store.hostExchange(person: String, inventory: String, request: SyncExchangeDocument): ReplicaSnapshotDocument = synchronized(this) {
    val format = request.format
    // Only format 1 with no unknown fields is accepted, checked before the transaction opens.
    check(format == 1L && request.hasOnlyKnownFields) { "Unsupported synchronization request." }
    transaction {
        cloud(person, inventory)
        val metadata = syncMetadata(person, inventory)
        val local = replicaCheckpoint(person, inventory)
        // Incoming operations are layered on the local checkpoint and merged, then any held inbox
        // is merged on top, so an earlier undecided delivery is retried with the new one.
        val incoming = ReplicaDocumentCodec.withOperations(local, request.operations)
        val base = ReplicaDocumentCodec.merge(local, incoming)
        val merged = metadata.inbox?.let { ReplicaDocumentCodec.merge(base, it) } ?: base
        val execution = evaluate(merged)
        // A Malformed result aborts with an exception, while other non-evaluated statuses are held
        // below.
        check(execution.status != ReconciliationStatus.Malformed) { "Invalid synchronization: ${execution.code}" }
        // The merge is rooted as the inbox before its outcome is known, so its blobs stay
        // reachable whether it is committed or held.
        roots(person, inventory, "inbox", "pending", merged.retainedEnvelope)
        val next = if (execution.status == ReconciliationStatus.Evaluated) {
            val operations = merged.operationsById()
            val receipts = metadata.custody.toMutableMap()
            // Operations without a custody receipt get the next cloud revision.
            val assigned = if (operations.keys.any { it !in receipts }) {
                // The revision comes from the local checkpoint; for example, latestRevision 7
                // gives 8, and the MAX_VALUE check stops 1uL from wrapping to 0. Every operation
                // id is passed to withRevision, and every operation's receipt is recomputed and
                // overwritten.
                val current = local.latestRevision
                check(current < ULong.MAX_VALUE) { "Cloud revision exhausted." }
                val revision = current + 1uL
                val candidate = ReplicaDocumentCodec.withRevision(merged, revision, operations.keys)
                operations.forEach { (id, operation) -> receipts[id] = ReplicaDocumentCodec.receipt(operation) }
                candidate
            } else merged
            val assignedExecution = evaluate(assigned)
            // The checkpoint must still evaluate after the revision is assigned, or the whole
            // exchange fails.
            check(assignedExecution.status == ReconciliationStatus.Evaluated) { "Invalid assigned revision." }
            persistSync(person, inventory, assigned, assignedExecution)
            // After the commit the inbox roots are dropped, custody is sorted by id and the inbox
            // is cleared.
            db.execSQL("DELETE FROM blob_root WHERE inventory_id=? AND category='inbox'", arrayOf(inventory))
            metadata.copy(custody = receipts.toSortedMap(), inbox = null)
        } else metadata.copy(inbox = merged)
        saveSyncMetadata(inventory, next)
        hit(Store.Boundary.JournalWritten)
        // The snapshot is built after the metadata is saved, so it reflects this exchange.
        snapshot(person, inventory)
    }.also { hit(Store.Boundary.Committed) }
}

/** Adds [response] to the pending snapshots once per envelope; a pending reason that waits for an app update is kept. */
private fun retain(
    metadata: SyncMetadataDocument,
    inventory: ReplicaInventoryId,
    response: ReplicaSnapshotDocument,
    reason: ReplicaRetentionReason,
): SyncMetadataDocument {
    response.requireInventory(inventory)
    // Deduplication by encoded envelope keeps the first occurrence, so existing deliveries keep
    // their order and a repeated response adds nothing.
    val retained = (metadata.pendingSnapshots + response).distinctBy {
        Store.encoded(it.retainedEnvelope)
    }
    val existing = metadata.pendingReason
    // UnknownSchema and UnknownOperation stay in place; any other existing reason, or none, is
    // replaced by the given reason.
    val nextReason = when (existing) {
        ReplicaRetentionReason.UnknownSchema,
        ReplicaRetentionReason.UnknownOperation -> existing
        else -> reason
    }
    return metadata.copy(pendingSnapshots = retained, pendingReason = nextReason)
}

/**
 * Client side: the delivery is retained first, then all pending snapshots are committed together
 * or kept with a reason.
 */
fun Store.acceptSnapshot(person: String, inventory: String, response: ReplicaSnapshotDocument): ReplicaProgress {
    return synchronized(this) {
        transaction {
            cloud(person, inventory)
            val inventoryId = ReplicaInventoryId(inventory)
            val metadata = retain(
                syncMetadata(person, inventory),
                inventoryId,
                response,
                ReplicaRetentionReason.TransferPending,
            )
            val deliveries = metadata.pendingSnapshots
            val unsupported = deliveries.any {
                !it.isSupportedBy(Reconciliation.supportedSchemas, Reconciliation.supportedKinds)
            }
            // If any pending snapshot is unsupported, all of them, including this response, are
            // saved with UnknownSchema and nothing merges.
            if (unsupported) {
                saveSyncMetadata(
                    inventory,
                    metadata.copy(pendingReason = ReplicaRetentionReason.UnknownSchema),
                )
                return@transaction ReplicaProgress.WaitingForUpdate
            }
            // The merged tracking owner is stored only after every check below passes.
            val tracking = mergeTrackingOwners(
                listOf(trackingOwnerIdentity(person, inventory)) + deliveries.map(::snapshotTrackingOwner),
            )
            // Snapshots are folded in retained order onto the stored checkpoint, and each one must
            // carry a checkpoint.
            val checkpoint = deliveries.fold(replicaCheckpoint(person, inventory)) { current, snapshot ->
                ReplicaDocumentCodec.merge(current, checkNotNull(snapshot.checkpoint))
            }
            val execution = evaluate(checkpoint)
            check(execution.status != ReconciliationStatus.Malformed) { "Invalid snapshot: ${execution.code}" }
            roots(person, inventory, "inbox", "pending", checkpoint.retainedEnvelope)
            // A non-evaluated result is saved as the pending reason taken from its code, which
            // must be present, and the snapshots stay pending.
            if (execution.status != ReconciliationStatus.Evaluated) {
                saveSyncMetadata(
                    inventory,
                    metadata.copy(
                        pendingReason = ReplicaRetentionReason.fromWire(checkNotNull(execution.code)),
                    ),
                )
                return@transaction ReplicaDocumentCodec.progress(execution)
            }
            val custody = metadata.custody.toMutableMap()
            // Each snapshot's revision must equal its checkpoint's latest revision. Each receipt
            // must name a delivered operation and equal the receipt recomputed from it, and an id
            // already in custody cannot change; a receipt for an id absent from the delivered
            // operations fails at checkNotNull.
            deliveries.forEach { snapshot ->
                val delivered = checkNotNull(snapshot.checkpoint)
                check(snapshot.revision == delivered.latestRevision) { "Snapshot revision mismatch." }
                val deliveredOperations = delivered.operationsById()
                requireNotNull(snapshot.receipts) { "Snapshot has no custody receipts" }.forEach { (id, receipt) ->
                    val retained = checkNotNull(deliveredOperations[id])
                    val expected = ReplicaDocumentCodec.receipt(retained)
                    check(expected.retainedEnvelope == receipt.retainedEnvelope) { "Invalid custody receipt." }
                    val old = custody[id]
                    check(old == null || old.retainedEnvelope == receipt.retainedEnvelope) { "Custody receipt changed." }
                    custody[id] = receipt
                }
            }
            rememberTrackingOwner(inventory, tracking)
            persistSync(person, inventory, checkpoint, execution)
            db.execSQL("DELETE FROM blob_root WHERE inventory_id=? AND category='inbox'", arrayOf(inventory))
            // Pending snapshots and the pending reason are cleared only after the commit succeeds.
            saveSyncMetadata(
                inventory,
                metadata.copy(custody = custody.toSortedMap(), pendingSnapshots = emptyList(), pendingReason = null),
            )
            hit(Store.Boundary.JournalWritten)
            ReplicaProgress.Ready
        }.also {
            hit(Store.Boundary.Committed)
        }
    }
}

fun Store.cloudPersonDenied(person: String): Boolean =
    synchronized(this) { metadata("cloud_deleted:$person") == "true" }

fun Store.denyCloudPerson(person: String) {
    synchronized(this) {
        // Constructed only to validate the person id.
        ReplicaPersonId(person)
        // The flag is read before recordClientErasure, so onCloudPersonDeleted runs only if the
        // person was not already denied before this call.
        val firstDenial = !cloudPersonDenied(person)
        recordClientErasure(person)
        if (firstDenial) onCloudPersonDeleted()
        transaction { eraseCloudCopies(person) }
        hit(Store.Boundary.Committed)
    }
}

/**
 * Opens no transaction of its own; denyCloudPerson wraps the call in one.
 */
fun Store.eraseCloudCopies(person: String) {
    cloudInventories(person).forEach { inventory ->
        removeInventoryRecords(person, inventory)
        hit(Store.Boundary.StateWritten)
    }
    val personId = ReplicaPersonId(person)
    // Rows are collected and the cursor is closed before any delete. Only connection records of
    // local inventories that name this cloud person are removed, along with their connection
    // roots.
    db.rawQuery(
        "SELECT m.key,m.value FROM local_metadata m JOIN inventory_state i ON m.key='connection:' || i.inventory_id WHERE i.mode='local'",
        null,
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) }
    }.forEach { (key, raw) ->
        val stored = InventoryConnectionRecordCodec.decode(Wire.decode(raw).asJsonObject)
        if (stored.cloudPersonId == personId) {
            db.execSQL("DELETE FROM blob_root WHERE inventory_id=? AND category='connection'", arrayOf(key.removePrefix("connection:")))
            db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(key))
        }
    }
    // Removes the person's transfers, cloud-scope presets and conflict-review flags.
    db.execSQL("DELETE FROM replica_transfer WHERE person_id=?", arrayOf(person))
    db.execSQL("DELETE FROM preset_entry WHERE person_id=? AND scope='cloud'", arrayOf(person))
    db.execSQL("DELETE FROM preset_write WHERE person_id=? AND scope='cloud'", arrayOf(person))
    db.execSQL("DELETE FROM local_metadata WHERE key LIKE ?", arrayOf("preset-conflict-reviewed:$person:%"))
    hit(Store.Boundary.StateWritten)
    // Runs last, so the roots and transfers removed above no longer protect blobs; a staged blob
    // survives only if some blob_root or replica_transfer_blob row still references it.
    db.execSQL(
        "DELETE FROM staged_blob WHERE person_id=? AND " +
            "NOT EXISTS(SELECT 1 FROM blob_root r WHERE r.person_id=staged_blob.person_id AND r.blob_id=staged_blob.blob_id) AND " +
            "NOT EXISTS(SELECT 1 FROM replica_transfer_blob r WHERE r.person_id=staged_blob.person_id AND r.blob_id=staged_blob.blob_id)",
        arrayOf(person),
    )
    hit(Store.Boundary.JournalWritten)
}

fun Store.retainSnapshot(
    person: String,
    inventory: String,
    response: ReplicaSnapshotDocument,
    reason: ReplicaRetentionReason = ReplicaRetentionReason.TransferPending,
) {
    synchronized(this) {
        transaction {
            cloud(person, inventory)
            // Holds the snapshot without evaluating it, and the sticky reasons in retain still
            // apply.
            val metadata = retain(syncMetadata(person, inventory), ReplicaInventoryId(inventory), response, reason)
            saveSyncMetadata(inventory, metadata)
        }
    }
}

fun Store.pendingSnapshot(person: String, inventory: String): ReplicaSnapshotDocument? =
    pendingSnapshots(person, inventory).firstOrNull()

/** Returns the retained pending snapshot deliveries. */
fun Store.pendingSnapshots(person: String, inventory: String): List<ReplicaSnapshotDocument> =
    synchronized(this) { syncMetadata(person, inventory).pendingSnapshots }

fun Store.pendingSyncProgress(person: String, inventory: String): ReplicaProgress? = synchronized(this) {
    // Returns null when no pending reason is stored.
    syncMetadata(person, inventory).pendingReason?.let(ReplicaDocumentCodec::pendingProgress)
}

fun Store.compactJournal(
    person: String,
    inventory: String,
    dropIds: List<String> = emptyList(),
): JsonObject = synchronized(this) {
    transaction {
        val checkpoint = replicaCheckpoint(person, inventory)
        // Any requested drop is refused with semantic_compaction_unproven before anything is
        // written.
        if (dropIds.isNotEmpty()) {
            return@transaction Store.obj(
                "status" to "blocked",
                "code" to "semantic_compaction_unproven",
            )
        }
        // A rewrite happens only when the checkpoint evaluates and no snapshot is pending;
        // otherwise the call reports compatible_history_required.
        if (evaluate(checkpoint).status == ReconciliationStatus.Evaluated &&
            pendingSnapshot(person, inventory) == null
        ) {
            // The checkpoint is rebuilt from its own operations keyed by id, which matches the
            // returned code exact_duplicate_delivery_only.
            val compacted = ReplicaDocumentCodec.withOperations(checkpoint, checkpoint.operationsById().values)
            db.execSQL(
                "UPDATE inventory_state SET checkpoint=? WHERE inventory_id=?",
                arrayOf(Store.encoded(compacted.retainedEnvelope), inventory),
            )
            return@transaction Store.obj(
                "status" to "compacted",
                "code" to "exact_duplicate_delivery_only",
            )
        }
        Store.obj(
            "status" to "pending",
            "code" to "compatible_history_required",
        )
    }
}
