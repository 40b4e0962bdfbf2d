/*
 * Keeps a per-person erasure plan in local metadata and carries it through to completion.
 * recordClientErasure stores the plan, which is an id plus the inventories still to erase, under a
 * cloud_erasure: key, and pendingClientErasures reads every stored plan back. Once the person is
 * denied, completeClientErasure hands device-only work to the local person, replaces the plan key
 * with a completed marker holding the plan id, and raises an onboarding flag.
 * acknowledgeClientErasure clears that flag only after all cleanup has finished. cloudExitReview
 * lists the person's cloud and downloading inventories and reports whether any pending work blocks
 * the exit.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.Wire

private const val ERASURE_KEY = "cloud_erasure:"
/**
 * After the shared stem this prefix has an underscore, not a colon, so the cloud_erasure:* GLOB in
 * pendingClientErasures never matches completed markers.
 */
private const val ERASURE_COMPLETED_KEY = "cloud_erasure_completed:"
private const val ERASURE_ONBOARDING_KEY = "erasure_onboarding"

/**
 * Yields null when no plan is stored for the person.
 */
private fun Store.erasure(person: String): ClientErasure? = metadata(ERASURE_KEY + person)?.let { ClientErasureCodec.decode(person, it) }

fun Store.recordClientErasure(person: String) {
    transaction {
        saveMetadata("cloud_deleted:$person", "true")
        val old = erasure(person)
        val downloadedInventories = db.rawQuery(
            "SELECT inventory_id FROM replica_transfer WHERE person_id=?",
            arrayOf(person)
        ).use { cursor ->
            val values = mutableListOf<String>()
            while (cursor.moveToNext()) values.add(cursor.getString(0))
            values
        }
        // Example: an old plan with [b], cloud inventories [a, b] and a download of [c] give the
        // deduplicated, sorted list [a, b, c], before local-mode inventories are dropped.
        val inventories = (old?.inventoryIds.orEmpty() + cloudInventories(person) + downloadedInventories)
            .toSortedSet()
            .filterTo(mutableListOf()) {
                // An inventory with no inventory_state row gives null, which is not "local", so it
                // stays in the plan.
                scalar("SELECT mode FROM inventory_state WHERE inventory_id=?", it) != "local"
            }

        // An existing plan is always refreshed; a new one is skipped only when nothing remains and it already completed.
        if (old != null || inventories.isNotEmpty() || metadata(ERASURE_COMPLETED_KEY + person) == null) {
            // Reusing the old id keeps the plan's identity across refreshes, so only its inventory
            // list changes.
            val id = old?.id ?: Store.id()
            saveMetadata(ERASURE_KEY + person, ClientErasureCodec.encode(ClientErasure(id, person, inventories)))
        }
    }
}

fun Store.pendingClientErasures(): List<ClientErasure> = synchronized(this) {
    transaction {
        // SQLite substr is 1-based, so starting at the prefix length plus one leaves just the
        // person id. ORDER BY key returns the plans sorted by person.
        db.rawQuery(
            "SELECT substr(key,${ERASURE_KEY.length + 1}) FROM local_metadata WHERE key GLOB 'cloud_erasure:*' ORDER BY key",
            null
        ).use { cursor ->
            val values = mutableListOf<String>()
            while (cursor.moveToNext()) values.add(cursor.getString(0))
            values
        }.map { checkNotNull(erasure(it)) }
    }
}

fun Store.completeClientErasure(plan: ClientErasure) {
    synchronized(this) {
        val current = erasure(plan.personId)
        // A repeated call after completion is accepted only when the completed marker holds this
        // plan's id, so a plan with any other id fails here.
        if (current == null) {
            val completed = metadata(ERASURE_COMPLETED_KEY + plan.personId)
            check(completed == plan.id) { "Resume the current Client erasure." }
            // This plan was already completed; nothing is left to do.
            return@synchronized
        }
        // Preconditions: the caller's plan must equal the stored one, and the person must already
        // be denied.
        check(current == plan && cloudPersonDenied(plan.personId)) { "Resume the current Client erasure." }
        denyCloudPerson(plan.personId)

        transaction {
            // recordClientErasure does not take this lock, so the stored plan is compared again
            // inside the transaction before anything is changed.
            check(erasure(plan.personId) == plan) { "Client erasure scope changed; finish the current cleanup." }
            retainDeviceOnlyWork(plan.personId)
            // The plan is removed and the completed marker is written in one transaction, so a
            // later call finds either the plan or the marker.
            db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(ERASURE_KEY + plan.personId))
            saveMetadata(ERASURE_COMPLETED_KEY + plan.personId, plan.id)
            saveMetadata(ERASURE_ONBOARDING_KEY, "true")
            hit(Store.Boundary.JournalWritten)
            hit(Store.Boundary.ErasureWritten)
        }
        // These boundaries are hit only after the transaction block has returned.
        hit(Store.Boundary.Committed)
        hit(Store.Boundary.ErasureCommitted)
    }
}

/** Moves the deleted Client's device-only inventories, their blobs and local presets over to the local person. */
fun Store.retainDeviceOnlyWork(deleted: String, replacePerson: Boolean = true) {
    localSource()
    val old = localPerson()
    // Example: if the deleted person a is also the local person, a fresh id becomes local_person
    // and receives the work. If replacePerson is false, local stays a and the inventory updates
    // leave ownership unchanged.
    val local = if (replacePerson && old == deleted) Store.id().also { saveMetadata("local_person", it) } else old
    val ids = db.rawQuery("SELECT inventory_id FROM inventory_state WHERE person_id=? AND mode='local'", arrayOf(deleted)).use { c ->
        buildList { while (c.moveToNext()) add(c.getString(0)) }
    }
    for (inventory in ids) {
        // The roots are read first because they are deleted below and must be reinserted under the
        // new owner.
        val roots = db.rawQuery(
            "SELECT category,reference_id,blob_id FROM blob_root WHERE person_id=? AND inventory_id=?",
            arrayOf(deleted, inventory)
        ).use { r -> buildList { while (r.moveToNext()) add(Triple(r.getString(0), r.getString(1), r.getString(2))) } }
        // Copies the staged blobs rooted in this inventory to the local person. INSERT OR IGNORE
        // skips any row that already exists.
        db.execSQL(
            "INSERT OR IGNORE INTO staged_blob SELECT ?,b.blob_id,b.media_type,b.bytes FROM staged_blob b " +
                "WHERE b.person_id=? AND EXISTS(SELECT 1 FROM blob_root r WHERE r.person_id=b.person_id AND r.blob_id=b.blob_id AND r.inventory_id=?)",
            arrayOf(local, deleted, inventory)
        )
        // Removes the roots of every person for this inventory. Only the roots saved above come
        // back, under the local person.
        db.execSQL("DELETE FROM blob_root WHERE inventory_id=?", arrayOf(inventory))
        db.execSQL("UPDATE inventory_state SET person_id=? WHERE inventory_id=?", arrayOf(local, inventory))
        for (root in roots) db.execSQL("INSERT INTO blob_root VALUES(?,?,?,?,?)", arrayOf(local, inventory, root.first, root.second, root.third))
    }
    // Presets move only when the deleted person was the local one. With deleted a and local b, the
    // inventories move to b but the presets stay with a.
    if (old == deleted) {
        db.execSQL("UPDATE preset_entry SET person_id=? WHERE person_id=? AND scope='local'", arrayOf(local, deleted))
        db.execSQL("UPDATE preset_write SET person_id=? WHERE person_id=? AND scope='local'", arrayOf(local, deleted))
    }
    // Drops the deleted person's staged blobs that none of its blob roots or replica transfer
    // blobs still reference. The copies made for the local person remain.
    db.execSQL(
        "DELETE FROM staged_blob WHERE person_id=? AND NOT EXISTS(SELECT 1 FROM blob_root r WHERE r.person_id=staged_blob.person_id AND r.blob_id=staged_blob.blob_id) " +
            "AND NOT EXISTS(SELECT 1 FROM replica_transfer_blob r WHERE r.person_id=staged_blob.person_id AND r.blob_id=staged_blob.blob_id)",
        arrayOf(deleted)
    )
    hit(Store.Boundary.StateWritten)
}

fun Store.requiresOnboardingAfterErasure(): Boolean = synchronized(this) {
    metadata(ERASURE_ONBOARDING_KEY) == "true"
}

fun Store.clientErasureCompleted(person: String): Boolean = synchronized(this) {
    // The id must be exactly 32 lowercase hex characters, or an IllegalArgumentException is
    // thrown.
    require(person.matches(Regex("[0-9a-f]{32}")))
    cloudPersonDenied(person) && metadata(ERASURE_COMPLETED_KEY + person) != null
}

fun Store.acknowledgeClientErasure() {
    synchronized(this) {
        transaction {
            // pendingClientErasures takes this same monitor again, which is allowed because JVM
            // monitors are reentrant.
            check(pendingClientErasures().isEmpty() && pendingClientSignOuts().isEmpty()) { "Finish Client cleanup before continuing." }
            db.execSQL("DELETE FROM local_metadata WHERE key='erasure_onboarding'")
        }
    }
}

fun Store.cloudExitReview(person: String): CloudExitReview = synchronized(this) {
    require(person.matches(Regex("[0-9a-f]{32}"))) { "Invalid permanent identifier." }
    transaction {
        // This flag is shared across all inventories. Once it is true, the || skips the remaining
        // checks, but later inventories are still decoded and listed.
        var blocker = false
        val inventories = sortedMapOf<String, CloudExitInventory>()
        for (inventory in cloudInventories(person)) {
            // Throws if the inventory has no stored state, which fails the whole review.
            val state = checkNotNull(scalar("SELECT state FROM inventory_state WHERE inventory_id=?", inventory))
            val snapshot = InventoryReader.read(Wire.decode(state).asJsonObject)
            val replica = checkNotNull(
                scalar("SELECT checkpoint FROM inventory_state WHERE inventory_id=?", inventory)
            )
            val checkpoint = ReplicaDocumentCodec.checkpoint(Wire.decode(replica).asJsonObject)
            val metadata = checkNotNull(
                scalar("SELECT sync_metadata FROM inventory_state WHERE inventory_id=?", inventory)
            )
            val sync = SyncMetadataCodec.decode(Wire.decode(metadata).asJsonObject)
            // Any one of these blocks the exit: creation still pending, a checkpoint operation
            // with no custody entry, an intent draft, recovery, correction or add metadata, or a
            // lease root that does not come from sync.
            blocker = blocker ||
                sync.creationPending ||
                checkpoint.operationsById().keys.any { !sync.custody.containsKey(it) } ||
                scalar("SELECT 1 FROM intent_draft WHERE inventory_id=? LIMIT 1", inventory) != null ||
                scalar(
                    "SELECT 1 FROM local_metadata WHERE key LIKE ? OR key LIKE ? OR key LIKE ? LIMIT 1",
                    "recovery:$inventory:%",
                    "correction:$inventory:%",
                    "add:$inventory:%"
                ) != null ||
                scalar(
                    "SELECT 1 FROM blob_root WHERE inventory_id=? AND category='lease' AND reference_id NOT LIKE 'sync:%' LIMIT 1",
                    inventory
                ) != null
            inventories[inventory] = CloudExitInventory(inventory, snapshot.name, downloading = false)
        }
        db.rawQuery(
            "SELECT inventory_id FROM replica_transfer WHERE person_id=? ORDER BY inventory_id",
            arrayOf(person)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val inventory = cursor.getString(0)
                // Inventories already listed as cloud inventories are not listed again as
                // downloads.
                if (inventory !in inventories) {
                    val snapshot = checkNotNull(
                        scalar(
                            "SELECT snapshot FROM replica_transfer WHERE person_id=? AND inventory_id=?",
                            person,
                            inventory
                        )
                    )
                    val value = Wire.decode(snapshot)
                    check(value.isJsonArray) { "Replica transfer has an unsupported stored format." }
                    // Only the last snapshot in the array is used. An empty array gives a null
                    // document, so the name is null.
                    val document = value.asJsonArray.lastOrNull()?.let {
                        require(it.isJsonObject) { "Replica transfer contains a non-object snapshot." }
                        ReplicaDocumentCodec.snapshot(it.asJsonObject)
                    }
                    inventories[inventory] = CloudExitInventory(
                        inventory,
                        document?.checkpoint?.basis?.name,
                        downloading = true
                    )
                }
            }
        }
        // True when the person has any cloud-scope preset entry or preset write.
        val library = scalar("SELECT 1 FROM preset_entry WHERE person_id=? AND scope='cloud' LIMIT 1", person) != null ||
            scalar("SELECT 1 FROM preset_write WHERE person_id=? AND scope='cloud' LIMIT 1", person) != null
        val writeRows = db.rawQuery(
            "SELECT action_id FROM preset_write WHERE person_id=? AND scope='cloud' ORDER BY sequence",
            arrayOf(person)
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        // A library write is still pending without a receipt, or with an unreviewed conflict receipt.
        val pending = blocker || writeRows.any { action ->
            val receipt = scalar(
                "SELECT receipt FROM preset_write WHERE person_id=? AND scope='cloud' AND action_id=?",
                person,
                action
            )
            // Example: a conflict receipt counts as settled only when its review marker is exactly
            // "1". A missing receipt always keeps the exit pending.
            receipt == null || (ClientExitReceiptCodec.isConflict(receipt) &&
                metadata("preset-conflict-reviewed:$person:$action") != "1")
        }
        // The inventories come out sorted by id because the sorted map is keyed that way.
        CloudExitReview(
            person,
            inventories.values.toList(),
            pending,
            library
        )
    }
}
