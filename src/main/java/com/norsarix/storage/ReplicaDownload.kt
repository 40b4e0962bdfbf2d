/*
 * Stages a downloaded inventory replica before installing it. prepareReplica and
 * retainReplicaTransfer build up distinct snapshots in one replica_transfer row per person and
 * inventory, and report which referenced photos are not yet in retained_blob. stageReplicaBlob
 * checks and stages photo bytes, and installReplica merges every snapshot checkpoint and evaluates
 * the result. Only when that result is Ready does installReplica create the inventory and delete
 * the transfer row. prepareReplica, stageReplicaBlob and installReplica hold the Store monitor and
 * run inside a transaction, and replicaAuthority gates access by person and inventory.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.norsarix.reconciliation.Reconciliation
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.Wire

data class ReplicaDownload(
    val snapshots: List<ReplicaSnapshotDocument>,
    val missingBlobs: List<ReplicaBlobId>,
)

/**
 * Fails unless both ids are 32 lowercase hex digits and requireCloudPersonAvailable passes. Once a
 * transfer row exists for the inventory, only the person recorded on it may continue.
 */
private fun Store.replicaAuthority(person: String, inventory: String) {
    check(listOf(person, inventory).all { Regex("[0-9a-f]{32}").matches(it) }) { "Invalid permanent identifier." }
    requireCloudPersonAvailable(person)
    val owner = scalar("SELECT person_id FROM replica_transfer WHERE inventory_id=?", inventory)
    if (owner != null) check(owner == person) { "Inventory access denied." }
}

/**
 * Collects every photo reference across the snapshots, keyed by blob id, and returns them sorted
 * by id string. A blob referenced twice must carry the same media type, or the check fails.
 */
fun replicaPhotos(snapshots: List<ReplicaSnapshotDocument>): Map<ReplicaBlobId, String> {
    val photos = linkedMapOf<ReplicaBlobId, String>()
    snapshots.forEach { snapshot ->
        ReplicaDocumentCodec.photoReferences(snapshot).forEach { (id, mediaType) ->
            val previous = photos.put(id, mediaType)
            check(previous == null || previous == mediaType) { "Conflicting Photo media types." }
        }
    }
    return photos.toSortedMap(compareBy<ReplicaBlobId> { it.value })
}

/**
 * Builds the stored JSON form from deep copies, so the array never shares nodes with the
 * snapshots' envelopes.
 */
private fun snapshotArray(snapshots: List<ReplicaSnapshotDocument>): JsonArray =
    JsonArray().apply {
        snapshots.forEach { add(it.retainedEnvelope.deepCopy()) }
    }

/**
 * Reads the stored transfer array and decodes each element. It fails when no row exists, so a
 * transfer must be retained first.
 */
fun Store.replicaSnapshots(person: String, inventory: String): List<ReplicaSnapshotDocument> {
    replicaAuthority(person, inventory)
    val value = scalar(
        "SELECT snapshot FROM replica_transfer WHERE person_id=? AND inventory_id=?",
        person,
        inventory,
    ) ?: error("Download this Inventory before installing it.")
    val decoded = Wire.decode(value)
    // A stored value that is not an array is rejected rather than treated as empty.
    check(decoded.isJsonArray) { "Replica transfer has an unsupported stored format." }
    return decoded.asJsonArray.map { element ->
        check(element.isJsonObject) { "Replica transfer contains a non-object snapshot." }
        ReplicaDocumentCodec.snapshot(element.asJsonObject)
    }
}

/**
 * Merges one downloaded snapshot into the transfer row and returns all distinct snapshots together
 * with the photo ids still missing. This function opens no transaction of its own; prepareReplica
 * supplies one.
 */
fun Store.retainReplicaTransfer(
    person: String,
    inventory: String,
    response: ReplicaSnapshotDocument,
): ReplicaDownload {
    replicaAuthority(person, inventory)
    // The snapshot's own basis must name the requested inventory; a missing basis compares as null
    // and fails.
    check(response.checkpoint?.basis?.inventoryId?.value == inventory) { "Inventory access denied." }
    // Creates the row on the first download. INSERT OR IGNORE leaves an existing row alone, and
    // the read-modify-write below then appends to it.
    db.execSQL(
        "INSERT OR IGNORE INTO replica_transfer VALUES(?,?,?)",
        arrayOf(inventory, person, Store.encoded(snapshotArray(listOf(response)))),
    )
    // Deduplicates by encoded envelope. For example, stored [A] plus A again yields [A]. On a
    // first download the insert stores [R], and reading [R] plus R still gives [R].
    val snapshots = (replicaSnapshots(person, inventory) + response)
        .distinctBy { Store.encoded(it.retainedEnvelope) }
    db.execSQL(
        "UPDATE replica_transfer SET snapshot=? WHERE person_id=? AND inventory_id=?",
        arrayOf(Store.encoded(snapshotArray(snapshots)), person, inventory),
    )
    // A photo counts as available only when retained_blob holds it for this person with the same
    // media type. Available photos are linked to the transfer in replica_transfer_blob, and the
    // rest are returned as missing.
    val missing = replicaPhotos(snapshots).mapNotNull { (id, mediaType) ->
        val available = scalar(
            "SELECT media_type FROM retained_blob WHERE person_id=? AND blob_id=?",
            person,
            id.value,
        )
        if (available == mediaType) {
            db.execSQL(
                "INSERT OR IGNORE INTO replica_transfer_blob VALUES(?,?,?)",
                arrayOf(person, inventory, id.value),
            )
            null
        } else id
    }
    hit(Store.Boundary.DraftWritten)
    return ReplicaDownload(snapshots, missing)
}

/**
 * Refuses an inventory that already has local state, then retains the snapshot under the Store
 * lock and within one transaction.
 */
fun Store.prepareReplica(
    person: String,
    inventory: String,
    response: ReplicaSnapshotDocument,
): ReplicaDownload = synchronized(this) {
    transaction {
        check(scalar("SELECT inventory_id FROM inventory_state WHERE inventory_id=?", inventory) == null) {
            "This Inventory already has a replica; synchronize it instead."
        }
        retainReplicaTransfer(person, inventory, response)
    }.also { hit(Store.Boundary.DraftCommitted) }
}

/**
 * Accepts bytes only for a blob that this transfer's snapshots reference, and only if
 * validatePhotoBytes reports the same blob id and media type. Both inserts ignore duplicates, so
 * staging the same blob again leaves existing rows unchanged.
 */
fun Store.stageReplicaBlob(person: String, inventory: String, blob: String, bytes: ByteArray) =
    synchronized(this) {
        transaction {
            // An unreferenced blob yields null from the map and fails as access denied;
            // replicaSnapshots also applies replicaAuthority.
            val mediaType = checkNotNull(replicaPhotos(replicaSnapshots(person, inventory))[ReplicaBlobId(blob)]) {
                "Photo access denied."
            }
            val validated = validatePhotoBytes(bytes)
            check(validated.blobId == blob) { "Incomplete or changed Photo bytes." }
            check(validated.mediaType == mediaType) { "Photo media type changed." }
            db.execSQL(
                "INSERT OR IGNORE INTO staged_blob VALUES(?,?,?,?)",
                arrayOf<Any>(person, blob, mediaType, bytes),
            )
            db.execSQL(
                "INSERT OR IGNORE INTO replica_transfer_blob VALUES(?,?,?)",
                arrayOf(person, inventory, blob),
            )
            hit(Store.Boundary.StageWritten)
        }
        hit(Store.Boundary.StageCommitted)
    }

/**
 * Reports progress for an already installed cloud inventory, or otherwise tries to build one from
 * the retained transfer. It returns WaitingForHistory while any photo is not retained with its
 * media type, and WaitingForUpdate when any snapshot is unsupported. Any other non-Ready
 * evaluation is returned before anything is written.
 */
fun Store.installReplica(person: String, inventory: String): ReplicaProgress = synchronized(this) {
    transaction {
        replicaAuthority(person, inventory)
        val existing = scalar("SELECT inventory_id FROM inventory_state WHERE inventory_id=?", inventory)
        if (existing != null) {
            // An existing local-only inventory is not turned into a replica here.
            check(inventoryMode(person, inventory) == "cloud") { "Local-only Inventory requires explicit connection." }
            return@transaction ReplicaDocumentCodec.progress(
                Reconciliation.evaluate(replicaCheckpoint(person, inventory).retainedEnvelope)
            )
        }
        val snapshots = replicaSnapshots(person, inventory)
        val photos = replicaPhotos(snapshots)
        if (photos.any { (id, mediaType) ->
                scalar("SELECT media_type FROM retained_blob WHERE person_id=? AND blob_id=?", person, id.value) != mediaType
            }) return@transaction ReplicaProgress.WaitingForHistory
        if (snapshots.any { !it.isSupportedBy(Reconciliation.supportedSchemas, Reconciliation.supportedKinds) }) {
            return@transaction ReplicaProgress.WaitingForUpdate
        }
        // Folds checkpoints left to right in stored order: for snapshots [A, B, C] the result is
        // merge(merge(A, B), C). A null checkpoint fails the check.
        var combined = checkNotNull(snapshots.first().checkpoint)
        snapshots.drop(1).forEach { combined = ReplicaDocumentCodec.merge(combined, checkNotNull(it.checkpoint)) }
        val evaluation = Reconciliation.evaluate(combined.retainedEnvelope)
        // Malformed aborts with an exception instead of being returned as progress.
        check(evaluation.status != ReconciliationStatus.Malformed) { "Invalid downloaded Inventory: ${evaluation.code}" }
        val progress = ReplicaDocumentCodec.progress(evaluation)
        if (progress != ReplicaProgress.Ready) return@transaction progress
        // Tracking owners are merged from every snapshot, not only from the last one.
        val trackingOwner = mergeTrackingOwners(snapshots.map(::snapshotTrackingOwner))
        create(person, "cloud", requireNotNull(combined.basis).retainedEnvelope)
        rememberTrackingOwner(inventory, trackingOwner)
        snapshots.forEach { retainSnapshot(person, inventory, it) }
        // Every snapshot is retained before the last one is accepted, and acceptance must come
        // back Ready or the install throws.
        check(acceptSnapshot(person, inventory, snapshots.last()) == ReplicaProgress.Ready) {
            "Downloaded Inventory cannot be installed yet."
        }
        // The transfer row is removed only after the install has succeeded.
        db.execSQL("DELETE FROM replica_transfer WHERE person_id=? AND inventory_id=?", arrayOf(person, inventory))
        hit(Store.Boundary.JournalWritten)
        progress
    }.also { hit(Store.Boundary.Committed) }
}
