package com.norsarix.storage

import java.security.MessageDigest

private const val ADMISSION_KEY = "person_deletion_admission"
private const val SETTLED_KEY = "person_deletion_settled:"

/** Reviews what deleting the signed-in Person erases from this Client: all local and cloud data. */
fun Store.reviewPersonDeletion(access: CloudAccess): PersonDeletionClientReview = withCloudAccess(access) {
    transaction {
        PersonDeletionClientReview(
            access.person,
            access.signInId,
            LocalClientExitReview(localPerson(), localSource(), localInventorySnapshots().map { LocalClientExitInventory(it.id, it.name) }),
            cloudExitReview(access.person),
        )
    }
}

/**
 * Commits the admission of a reviewed Person deletion. While it is pending, the store refuses
 * ordinary access, so a second admission fails until this one is settled.
 */
fun Store.beginPersonDeletionAdmission(
    reviewId: String,
    access: CloudAccess,
    review: PersonDeletionClientReview,
): PersonDeletionAdmission = withCloudAccess(access) {
    // Written with erasure access, because the admission closes ordinary access at once.
    withClientErasureAccess {
        transaction {
            reviewId.identity()
            check(reviewPersonDeletion(access) == review) { "This Client changed. Review the Person deletion again." }
            PersonDeletionAdmission(reviewId, review).also {
                saveMetadata(ADMISSION_KEY, PersonDeletionAdmissionCodec.encode(it))
                hit(Store.Boundary.ErasureWritten)
            }
        }.also { hit(Store.Boundary.ErasureCommitted) }
    }
}

fun Store.pendingPersonDeletionAdmission(): PersonDeletionAdmission? = withClientErasureAccess {
    metadata(ADMISSION_KEY)?.let(PersonDeletionAdmissionCodec::decode)
}

/**
 * Ends the pending admission. An accepted deletion turns it into the local Client erasure of the
 * reviewed local data, with the same id; a cancelled one only records that it was cancelled.
 */
fun Store.settlePersonDeletionAdmission(
    admission: PersonDeletionAdmission,
    outcome: PersonDeletionOutcome,
): LocalClientErasure? = withClientErasureAccess {
    transaction {
        check(pendingPersonDeletionAdmission() == admission) { "Resume the pending Person deletion." }
        db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(ADMISSION_KEY))
        when (outcome) {
            PersonDeletionOutcome.Cancelled -> null.also { saveMetadata(SETTLED_KEY + admission.id, outcome.name) }
            PersonDeletionOutcome.Accepted -> {
                // The settled entry binds the erasure to the admission it settles.
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(PersonDeletionAdmissionCodec.encode(admission).toByteArray())
                    .joinToString("") { "%02x".format(it) }
                saveMetadata(SETTLED_KEY + admission.id, "${outcome.name}:$digest")
                LocalClientErasure(admission.id, admission.review.local).also { recordLocalClientErasure(it) }
            }
        }.also { hit(Store.Boundary.ErasureWritten) }
    }.also { hit(Store.Boundary.ErasureCommitted) }
}

fun isPersonDeletionCancelled(store: Store, id: String): Boolean = store.withClientErasureAccess {
    store.metadata(SETTLED_KEY + id) == PersonDeletionOutcome.Cancelled.name
}
