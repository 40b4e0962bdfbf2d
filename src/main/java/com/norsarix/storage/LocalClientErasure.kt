/*
 * Drives erasure of a local-only Client's data. The steps are review, then begin, which records
 * the confirmed plan under the "local_client_erasure" metadata key, then listing the SQLite files,
 * then complete. complete wipes every table and leaves "completed_local_erasure" and, for Person
 * deletions, a receipt awaiting acknowledgement. Each step reloads the recorded plan and requires
 * it to equal the caller's plan, so an interrupted erasure can resume only with the same id and
 * review.
 */
package com.norsarix.storage

import java.io.File

/**
 * Data-class equality over id and review is what the resume checks compare.
 */
data class LocalClientErasure(
    val id: String,
    val review: LocalClientExitReview,
)

/**
 * Null when no erasure is pending.
 */
private fun Store.localErasure(): LocalClientErasure? = metadata("local_client_erasure")?.let {
    LocalClientErasureCodec
        .decode(it)
}

/** Returns the local Inventories that deleting this Client would remove. */
fun Store.localClientExitReview(): LocalClientExitReview = synchronized(this) {
    transaction {
        // Refused while any cloud Inventory, transfer, cloud preset entry or write, pending Person
        // deletion, Client erasure or sign-out remains.
        check(
            scalar("SELECT 1 FROM inventory_state WHERE mode='cloud' LIMIT 1") == null &&
                scalar("SELECT 1 FROM replica_transfer LIMIT 1") == null &&
                scalar("SELECT 1 FROM preset_entry WHERE scope='cloud' LIMIT 1") == null &&
                scalar("SELECT 1 FROM preset_write WHERE scope='cloud' LIMIT 1") == null &&
                pendingPersonDeletionAdmission() == null &&
                pendingClientErasures().isEmpty() &&
                pendingClientSignOuts().isEmpty(),
        ) { "Finish the cloud Client's exit before erasing local data." }
        LocalClientExitReview(localPerson(), localSource(), localInventorySnapshots().map { LocalClientExitInventory(it.id, it.name) })
    }
}

/** Commits the reviewed local set before erasing; a failed attempt can resume only this exact set. */
fun Store.beginLocalClientErasure(review: LocalClientExitReview): LocalClientErasure = withClientErasureAccess {
    transaction {
        // With a recorded plan, the caller's review must equal it and that plan is returned.
        // Without one, a fresh review must equal the caller's, and a new plan with a new id is
        // recorded.
        localErasure()?.also {
            check(it.review == review) { "Resume the confirmed Client erasure." }
        } ?: localClientExitReview().let {
            check(it == review) { "The local Inventories changed. Review them again before erasing this Client." }
        }.let { LocalClientErasure(Store.id(), review).also { plan -> recordLocalClientErasure(plan) } }
            .also { hit(Store.Boundary.ErasureWritten) }
    }.also { hit(Store.Boundary.ErasureCommitted) }
}

internal fun Store.recordLocalClientErasure(plan: LocalClientErasure) =
    saveMetadata("local_client_erasure", LocalClientErasureCodec.encode(plan))

fun Store.pendingLocalClientErasure(): LocalClientErasure? = withClientErasureAccess { localErasure() }

/** Reverifies that an erasure still belongs to the accepted Person deletion. */
internal fun Store.isPersonDeletionErasure(plan: LocalClientErasure): Boolean = withClientErasureAccess {
    check(localErasure() == plan) { "Resume the confirmed Client erasure." }
    // Absent marker gives false; a marker of "Accepted:" plus 64 lowercase hex digits gives true;
    // any other marker throws.
    metadata("person_deletion_settled:${plan.id}")
        ?.also { check(it.matches(Regex("Accepted:[0-9a-f]{64}"))) { "Resume the accepted Person deletion." } }
        ?.let { true } == true
}

/** Reports whether the erasure with this id was completed. */
fun Store.isLocalClientErasureComplete(id: String): Boolean =
    withClientErasureAccess { localErasure() == null && metadata("completed_local_erasure") == id }

/** Returns the deletion receipt of a completed erasure that is not yet acknowledged, if any. */
fun Store.pendingDeletionReceiptAcknowledgement(): String? = withClientErasureAccess {
    // The stored value must be 32 lowercase hex digits and name a completed erasure, otherwise
    // this throws.
    metadata("deletion_receipt_acknowledgement")
        ?.also { check(it.matches(Regex("[0-9a-f]{32}")) && isLocalClientErasureComplete(it)) { "Recover the completed deletion receipt." } }
}

/** Clears the pending deletion receipt once the matching erasure is complete. */
fun Store.acknowledgeDeletionReceipt(id: String) = withClientErasureAccess {
    transaction {
        check(isLocalClientErasureComplete(id)) { "Finish the matching Client erasure before continuing." }
        // With no receipt pending, the check is skipped and the delete below removes nothing.
        pendingDeletionReceiptAcknowledgement()?.also { check(it == id) { "Acknowledge the current deletion receipt." } }
        db.execSQL("DELETE FROM local_metadata WHERE key='deletion_receipt_acknowledgement'")
        hit(Store.Boundary.StateWritten)
    }.also { hit(Store.Boundary.Committed) }
}

/** Returns the SQLite files to erase only when the exact confirmed erasure is pending. */
fun Store.localClientErasureFiles(plan: LocalClientErasure): List<File> =
    withClientErasureAccess {
        check(localErasure() == plan) { "Resume the confirmed Client erasure." }
        // The database file plus its companion files; for a path "/d/app.db" this adds
        // "/d/app.db-wal", "/d/app.db-shm" and "/d/app.db-journal".
        listOf("", "-wal", "-shm", "-journal").map { File(db.path + it) }
    }

fun Store.completeLocalClientErasure(plan: LocalClientErasure) = withClientErasureAccess(false) {
    transaction {
        // With no plan pending, completion of this same plan id makes the call return without
        // changes. Any other state throws.
        localErasure()?.also {
            check(it == plan) { "Resume the confirmed Client erasure." }
        } ?: check(metadata("completed_local_erasure") == plan.id) { "Resume the confirmed Client erasure." }
            .also { return@transaction }
        // Evaluated before local_metadata is wiped, because it reads the settled marker stored
        // there.
        isPersonDeletionErasure(plan).also { receipt ->
            listOf(
                "replica_transfer",
                "inventory_state",
                "staged_blob",
                "preset_entry",
                "preset_write",
                "local_metadata",
            ).forEach { db.execSQL("DELETE FROM $it") }
            // Clears the AUTOINCREMENT counter SQLite keeps for preset_write_record.
            db.execSQL("DELETE FROM sqlite_sequence WHERE name='preset_write_record'")
            hit(Store.Boundary.StateWritten)
            // These keys are written after the wipe. With the plan key gone and
            // "completed_local_erasure" set, isLocalClientErasureComplete(plan.id) now returns
            // true.
            saveMetadata("client_epoch", Store.id())
            saveMetadata("completed_local_erasure", plan.id)
            // Only a Person deletion erasure leaves a receipt for acknowledgeDeletionReceipt to
            // clear.
            if (receipt) saveMetadata("deletion_receipt_acknowledgement", plan.id)
            saveMetadata("erasure_onboarding", true.toString())
            hit(Store.Boundary.JournalWritten)
        }
    }.also { hit(Store.Boundary.Committed) }
}
