/*
 * Runs a two-phase client sign-out for a cloud person, and the later sign-in resume.
 * beginClientSignOut records a pending plan, a signed-out marker and a retired sign-in key.
 * completeClientSignOut then erases cloud copies, keeps device-only work, and replaces the pending
 * record with a completed one. resumeCloudPerson is refused until that completion has happened.
 */
package com.norsarix.storage

/**
 * Returns the pending plan for the person, or null if none was begun or it has already been
 * completed.
 */
private fun Store.signOut(person: String): ClientSignOut? =
    metadata("client_signout:$person")?.let { ClientSignOutCodec.decode(person, it) }

fun Store.cloudPersonSignedOut(person: String): Boolean = synchronized(this) {
    // Only the presence of the marker matters here; its value is the plan id.
    metadata("cloud_signed_out:$person") != null
}

fun Store.requireCloudPersonAvailable(person: String) {
    check(!cloudPersonDenied(person)) { "This Person has been deleted." }
    check(!cloudPersonSignedOut(person)) {
        "This Client has signed out. Sign in again to open cloud data."
    }
}

fun Store.beginClientSignOut(
    person: String,
    discardUnsynchronizedWork: Boolean = false
): ClientSignOut = synchronized(this) {
    val created = transaction {
        // Person ids must be exactly 32 lowercase hex characters.
        require(Regex("[0-9a-f]{32}").matches(person))
        // An existing pending plan is returned unchanged, so a repeated call yields the same plan
        // without new writes.
        signOut(person)?.let { return@transaction it }
        // Throws CloudAccessEnded when there is no current sign-in; this id is retired below, so
        // resumeCloudPerson rejects it later.
        val signIn = captureCloudAccess(person).signInId
        val review = cloudExitReview(person)
        check(discardUnsynchronizedWork || !review.hasUnsynchronizedWork) {
            "This Client has unsynchronized cloud work. Confirm losing it before signing out."
        }
        val cloud = review.inventories.map(CloudExitInventory::id).filter {
            // Inventories with no state row are counted too, because null differs from "local".
            scalar("SELECT mode FROM inventory_state WHERE inventory_id=?", it) != "local"
        }
        ClientSignOut(Store.id(), person, cloud).also {
            saveMetadata("client_signout:$person", ClientSignOutCodec.encode(it))
            saveMetadata("cloud_signed_out:$person", it.id)
            saveMetadata("retired_cloud_signin:$person:$signIn", "true")
            hit(Store.Boundary.ErasureWritten)
        }
    }
    hit(Store.Boundary.ErasureCommitted)
    created
}

fun Store.pendingClientSignOuts(): List<ClientSignOut> = synchronized(this) {
    transaction {
        db.rawQuery(
            "SELECT substr(key,16),value FROM local_metadata " +
                "WHERE key GLOB 'client_signout:*' ORDER BY key",
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(ClientSignOutCodec.decode(cursor.getString(0), cursor.getString(1)))
                }
            }
        }
    }
}

fun Store.completeClientSignOut(plan: ClientSignOut): Unit = synchronized(this) {
    val current = signOut(plan.personId)
    // With no pending plan, completing the same plan again does nothing, while any other plan
    // fails.
    if (current == null) {
        val completed = metadata("completed_signout:${plan.personId}:${plan.id}")
        check(completed == ClientSignOutCodec.encode(plan)) {
            "Resume the current sign-out."
        }
        return
    }
    // Both the pending record and the signed-out marker must still belong to this plan.
    check(
        current == plan &&
        metadata("cloud_signed_out:${plan.personId}") == plan.id
    ) { "Resume the current sign-out." }
    transaction {
        eraseCloudCopies(plan.personId)
        retainDeviceOnlyWork(plan.personId)
        // Removing the pending record sends later calls for this plan down the early-return path
        // above.
        db.execSQL(
            "DELETE FROM local_metadata WHERE key=?",
            arrayOf("client_signout:${plan.personId}")
        )
        saveMetadata(
            "completed_signout:${plan.personId}:${plan.id}",
            ClientSignOutCodec.encode(plan)
        )
        saveMetadata("erasure_onboarding", "true")
        hit(Store.Boundary.JournalWritten)
    }
    hit(Store.Boundary.Committed)
}

fun Store.resumeCloudPerson(person: String, signInId: String) = synchronized(this) {
    transaction {
        require(listOf(person, signInId).all { Regex("[0-9a-f]{32}").matches(it) })
        check(!cloudPersonDenied(person)) { "This Person has been deleted." }
        // Sign-in stays blocked until completeClientSignOut has removed the pending plan.
        check(signOut(person) == null) {
            "Finish Client cleanup before signing in again."
        }
        // A sign-in retired by an earlier sign-out cannot be resumed.
        check(metadata("retired_cloud_signin:$person:$signInId") == null) {
            "This sign-in ended. Start a new sign-in."
        }
        saveMetadata("cloud_signin:$person", signInId)
        // Clearing this marker lifts the signed-out check in captureCloudAccess and
        // requireCloudPersonAvailable.
        db.execSQL(
            "DELETE FROM local_metadata WHERE key=?",
            arrayOf("cloud_signed_out:$person")
        )
    }
}
