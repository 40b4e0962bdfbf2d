/*
 * Moves a local Inventory over to a cloud Person in steps, with the state of each step saved as a
 * "connection:<inventory>" metadata record. prepareConnection captures the local checkpoint and
 * saves a pending record. connectionBlob serves the captured photos, and receiveConnection keeps
 * cloud responses. completeConnection checks the merged responses against the captured history,
 * moves ownership and photo roots to the cloud Person, and marks the record complete. Every public
 * entry point locks on the Store and reloads and authorizes the record through connectionRequest.
 * resumeCompletedConnection repeats completion only for a record that is already complete.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Reconciliation
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.SupportedOperationKind
import com.norsarix.reconciliation.Wire

/**
 * Fails if the cloud Person is unavailable, if no record was prepared, or if the record's local or
 * cloud Person differs from the caller's; otherwise returns the decoded record.
 */
private fun Store.connectionRequest(
    local: ReplicaPersonId,
    person: ReplicaPersonId,
    inventory: ReplicaInventoryId,
): InventoryConnectionRecord {
    requireCloudPersonAvailable(person.value)
    return InventoryConnectionRecordCodec.decode(
        Wire.decode(metadata("connection:${inventory.value}") ?: error("Prepare this Inventory connection first.")).asJsonObject,
    ).also {
        check(it.localPersonId == local && it.cloudPersonId == person) {
            "This Inventory connection belongs to another Person."
        }
        // A completed connection belongs to the cloud Person, a pending one still to the local Person.
        authorize(if (it.complete) person.value else local.value, inventory.value)
    }
}

/**
 * Returns null when no record exists or the record is still pending. Even for a pending record, a
 * mismatched tracking owner throws; both null counts as a match.
 */
fun Store.resumeCompletedConnection(
    local: String,
    person: String,
    inventory: String,
    trackingOwner: String?,
): ReplicaProgress? = synchronized(this) {
    val localId = ReplicaPersonId(local)
    val personId = ReplicaPersonId(person)
    val inventoryId = ReplicaInventoryId(inventory)
    var progress: ReplicaProgress? = null
    val trackingOwnerId = trackingOwner?.let(::ReplicaOwnerId)
    if (metadata("connection:$inventory") != null) {
        val record = connectionRequest(localId, personId, inventoryId)
        check(record.trackingOwnerId == trackingOwnerId) { "Resume the original me Owner profile." }
        if (record.complete) progress = completeConnection(local, person, inventory)
    }
    progress
}

/**
 * If a record already exists, a retry returns the saved checkpoint envelope and writes nothing, so
 * repeated calls hand back the same capture.
 */
fun Store.prepareConnection(
    local: String,
    person: String,
    inventory: String,
    trackingOwner: String?,
): ReplicaCheckpointDocument = synchronized(this) {
    val localId = ReplicaPersonId(local)
    val personId = ReplicaPersonId(person)
    val inventoryId = ReplicaInventoryId(inventory)
    val trackingOwnerId = trackingOwner?.let(::ReplicaOwnerId)
    transaction {
        requireCloudPersonAvailable(personId.value)
        check(metadata("discard:${inventoryId.value}") == null) {
            "Resolve the local discard choice before connecting this Inventory."
        }
        if (metadata("connection:${inventoryId.value}") != null) {
            val saved = connectionRequest(localId, personId, inventoryId)
            check(saved.trackingOwnerId == trackingOwnerId) { "Connection retry has another me profile." }
            return@transaction ReplicaCheckpointDocument.local(saved.checkpoint.retainedEnvelope, inventoryId)
        }
        check(inventoryMode(localId.value, inventoryId.value) == "local") { "Only a local Inventory can be connected." }
        val checkpoint = replicaCheckpoint(localId.value, inventoryId.value)
        // Short-circuits for a null owner; with an owner given, a checkpoint with no basis or
        // ownerIds throws instead of passing.
        check(trackingOwnerId == null || trackingOwnerId in requireNotNull(checkpoint.basis?.ownerIds)) {
            "The connection must identify its original me Owner profile."
        }
        val trackingIdentity = trackingOwnerIdentity(localId.value, inventoryId.value)
        // Together with the next check: a known identity must equal the given owner, and an
        // unknown identity needs an owner. For example, known owner "a" with trackingOwner null
        // fails here.
        check(!trackingIdentity.known || trackingIdentity.ownerId == trackingOwnerId?.value) {
            "Connect the original me Owner profile."
        }
        check(trackingOwnerId != null || trackingIdentity.known) {
            "The original me Owner identity is unknown."
        }
        val evaluation = Reconciliation.evaluate(checkpoint.retainedEnvelope)
        // A checkpoint that has unresolved revisions is refused even when evaluation succeeds;
        // null revisions throws.
        check(evaluation.status == ReconciliationStatus.Evaluated && requireNotNull(checkpoint.revisions).isEmpty()) {
            "Resolve local history before connecting."
        }
        // Roots for this capture use the category "connection", which completeConnection deletes
        // only after the Inventory is installed.
        roots(localId.value, inventoryId.value, "connection", "pending", checkpoint.retainedEnvelope)
        rememberTrackingOwner(inventoryId.value, TrackingOwnerIdentity(trackingOwnerId?.value))
        // Saved with complete=false, so connectionRequest keeps authorizing against the local
        // Person until completion.
        saveMetadata(
            "connection:${inventoryId.value}",
            Store.encoded(
                InventoryConnectionRecordCodec.encode(
                    InventoryConnectionRecord(localId, personId, trackingOwnerId, checkpoint, false),
                ),
            ),
        )
        // DraftWritten is hit inside the transaction, and DraftCommitted only after it returns.
        hit(Store.Boundary.DraftWritten)
        checkpoint
    }.also { hit(Store.Boundary.DraftCommitted) }
}

fun Store.connectionBlob(local: String, person: String, inventory: String, blob: String): ByteArray = synchronized(this) {
    transaction {
        val record = connectionRequest(ReplicaPersonId(local), ReplicaPersonId(person), ReplicaInventoryId(inventory))
        val blobId = ReplicaBlobId(blob)
        // Only photos referenced by the captured checkpoint can be read, from whichever Person
        // currently owns the connection.
        check(blobId in ReplicaDocumentCodec.blobIds(record.checkpoint)) { "Photo access denied." }
        bytes(if (record.complete) person else local, blobId.value)
    }
}

/**
 * In both states the response is recorded with retainReplicaTransfer, and that row is what
 * completeConnection looks for.
 */
fun Store.receiveConnection(
    local: String,
    person: String,
    inventory: String,
    response: ReplicaSnapshotDocument,
): ReplicaDownload = synchronized(this) {
    transaction {
        val record = connectionRequest(ReplicaPersonId(local), ReplicaPersonId(person), ReplicaInventoryId(inventory))
        if (record.complete) retainSnapshot(person, inventory, response)
        if (!record.complete) {
            // A photo is copied only if it is in the capture, its media type matches, and a
            // connection root for this Inventory points at it. INSERT OR IGNORE leaves conflicting
            // rows as they are.
            val captured = ReplicaDocumentCodec.blobIds(record.checkpoint).toSet()
            // Stage the captured local photos under the cloud Person while the connection is pending.
            replicaPhotos(listOf(response))
                .filterKeys { it in captured }
                .forEach { (blob, media) ->
                    db.execSQL(
                        "INSERT OR IGNORE INTO staged_blob SELECT ?,b.blob_id,b.media_type,b.bytes FROM staged_blob b WHERE b.person_id=? AND b.blob_id=? AND b.media_type=? AND EXISTS(SELECT 1 FROM blob_root r WHERE r.person_id=b.person_id AND r.blob_id=b.blob_id AND r.inventory_id=? AND r.category='connection')",
                        arrayOf(person, local, blob.value, media, inventory),
                    )
                }
        }
        retainReplicaTransfer(person, inventory, response)
    }.also { hit(Store.Boundary.DraftCommitted) }
}

fun Store.completeConnection(local: String, person: String, inventory: String): ReplicaProgress = synchronized(this) {
    val localId = ReplicaPersonId(local)
    val personId = ReplicaPersonId(person)
    val inventoryId = ReplicaInventoryId(inventory)
    transaction {
        val record = connectionRequest(localId, personId, inventoryId)
        // Tells whether a transfer row exists, so snapshots are read only after receiveConnection
        // has run.
        val retained = scalar(
            "SELECT inventory_id FROM replica_transfer WHERE person_id=? AND inventory_id=?",
            person,
            inventory,
        ) != null
        // A pending record uses only transferred snapshots, while a completed one also takes
        // pending snapshots.
        val received = (if (retained) replicaSnapshots(person, inventory) else emptyList()) +
            if (record.complete) pendingSnapshots(person, inventory) else emptyList()
        // A response received twice has the same encoded envelope and counts once.
        val snapshots = received.distinctBy { Store.encoded(it.retainedEnvelope) }
        // A completed record with nothing new just reports progress on the cloud checkpoint.
        if (record.complete && snapshots.isEmpty()) {
            return@transaction ReplicaDocumentCodec.progress(Reconciliation.evaluate(replicaCheckpoint(person, inventory).retainedEnvelope))
        }
        check(snapshots.isNotEmpty()) { "Receive the completed cloud connection first." }
        val source = if (record.complete) person else local
        // Waits without writing anything if any snapshot needs a schema or kind this build lacks.
        if (snapshots.any {
                !it.isSupportedBy(Reconciliation.supportedSchemas, Reconciliation.supportedKinds)
            }
        ) return@transaction ReplicaProgress.WaitingForUpdate
        val photos = replicaPhotos(snapshots)
        // Each photo must already be retained for the cloud Person with the same media type. A
        // missing row gives null, which never matches, so the call waits.
        if (photos.any { (blob, media) ->
                scalar("SELECT media_type FROM retained_blob WHERE person_id=? AND blob_id=?", person, blob.value) != media
            }
        ) return@transaction ReplicaProgress.WaitingForHistory
        // The base comes from the current owner, and snapshots are merged onto it in received
        // order.
        var combined = replicaCheckpoint(source, inventory)
        snapshots.forEach {
            combined = ReplicaDocumentCodec.merge(combined, checkNotNull(it.checkpoint))
        }
        val evaluation = Reconciliation.evaluate(combined.retainedEnvelope)
        check(evaluation.status != ReconciliationStatus.Malformed) {
            "Invalid connected Inventory: ${evaluation.code}"
        }
        // Statuses that are neither Malformed nor Evaluated return progress and make no changes.
        if (evaluation.status != ReconciliationStatus.Evaluated) {
            return@transaction ReplicaDocumentCodec.progress(evaluation)
        }
        // If two snapshots hold the same operation id, associateBy keeps the later one.
        val remote = snapshots.flatMap { checkNotNull(it.checkpoint).operationsById().values }.associateBy { checkNotNull(it.id) }
        val accepted = snapshots.flatMap { requireNotNull(it.receipts).keys }.toSet()
        // Every captured local operation must appear remotely with an identical envelope and also
        // have a receipt.
        check(record.checkpoint.operationsById().all { (id, operation) ->
            remote[id]?.retainedEnvelope == operation.retainedEnvelope && id in accepted
        }) { "Cloud custody does not include the captured local history." }
        // With a tracking owner, an accepted LinkOwner operation must link that owner to this
        // cloud Person.
        check(record.trackingOwnerId == null || remote.values.any {
            it.kind?.supported == SupportedOperationKind.LinkOwner &&
                it.body?.ownerId == record.trackingOwnerId &&
                it.body?.personId == personId &&
                it.id in accepted
        }) { "Cloud custody does not include the tracking Person link." }
        if (!record.complete) {
            // Move the local Inventory and its photo roots over to the cloud Person.
            val roots = db.rawQuery(
                "SELECT category,reference_id,blob_id FROM blob_root WHERE person_id=? AND inventory_id=?",
                arrayOf(local, inventory),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                }
            }
            // Runs before the delete, because the EXISTS filter still needs the local roots.
            db.execSQL(
                "INSERT OR IGNORE INTO staged_blob SELECT ?,b.blob_id,b.media_type,b.bytes FROM staged_blob b WHERE b.person_id=? AND EXISTS(SELECT 1 FROM blob_root r WHERE r.person_id=b.person_id AND r.blob_id=b.blob_id AND r.inventory_id=?)",
                arrayOf(person, local, inventory),
            )
            // Removes this Inventory's roots for every Person, not just the local one.
            db.execSQL("DELETE FROM blob_root WHERE inventory_id=?", arrayOf(inventory))
            db.execSQL(
                "UPDATE inventory_state SET person_id=?,mode='cloud' WHERE inventory_id=?",
                arrayOf(person, inventory),
            )
            // Includes the "connection" roots, which stay until acceptance succeeds.
            roots.forEach { (category, reference, blob) ->
                db.execSQL("INSERT INTO blob_root VALUES(?,?,?,?,?)", arrayOf(person, inventory, category, reference, blob))
            }
        }
        snapshots.forEach { retainSnapshot(person, inventory, it) }
        // Only the last snapshot is accepted; the earlier ones are just retained.
        val progress = acceptSnapshot(person, inventory, snapshots.last())
        // Any result other than Ready makes the call fail before the record is marked complete.
        check(progress == ReplicaProgress.Ready) { "Connected Inventory cannot be installed yet." }
        db.execSQL("DELETE FROM blob_root WHERE inventory_id=? AND category='connection'", arrayOf(inventory))
        // Clearing the transfer means a later completion of this record only considers pending
        // snapshots.
        db.execSQL("DELETE FROM replica_transfer WHERE person_id=? AND inventory_id=?", arrayOf(person, inventory))
        // From now on connectionRequest authorizes against the cloud Person and reads photos from
        // it.
        saveMetadata("connection:$inventory", Store.encoded(InventoryConnectionRecordCodec.encode(record.copy(complete = true))))
        hit(Store.Boundary.JournalWritten)
        progress
    }.also { hit(Store.Boundary.Committed) }
}
