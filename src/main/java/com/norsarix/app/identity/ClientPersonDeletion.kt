/*
 * Coordinates deleting a cloud Person from this Client in two halves: a native admission kept in
 * the local store and a deletion request whose saved progress lives in the request object. After
 * each step the two are reconciled. Every public method runs on the IO dispatcher under one mutex,
 * so reviews, admissions, request calls and reconciliation never interleave. The usual order is
 * review, then prepare or commit, then resume or cancel. Prepare and commit first admit the review
 * into the store, then advance the request. Each call ends in recoverLocked, which compares the
 * store's pending admission and erasure with the request's progress, maps them to a client phase,
 * and settles the admission once the request is cancelled or accepted.
 */
package com.norsarix.app.identity

import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.CloudSession
import com.norsarix.identity.ConfirmedPersonDeletion
import com.norsarix.identity.DeletionRequestPhase
import com.norsarix.identity.PersonDeletionProgress
import com.norsarix.identity.PersonDeletionRequest
import com.norsarix.storage.LocalClientErasure
import com.norsarix.storage.PersonDeletionAdmission
import com.norsarix.storage.PersonDeletionOutcome
import com.norsarix.storage.Store
import com.norsarix.storage.beginPersonDeletionAdmission
import com.norsarix.storage.captureCloudAccess
import com.norsarix.storage.denyCloudPerson
import com.norsarix.storage.isLocalClientErasureComplete
import com.norsarix.storage.pendingLocalClientErasure
import com.norsarix.storage.pendingPersonDeletionAdmission
import com.norsarix.storage.reviewPersonDeletion
import com.norsarix.storage.settlePersonDeletionAdmission
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The primary constructor takes the collaborators directly; the injected constructor below takes
 * them from LocalInventories and CloudIdentity.
 */
@Singleton
class ClientPersonDeletion internal constructor(
    internal val store: Store,
    internal val active: CloudSession,
    private val request: PersonDeletionRequest,
    private val preferences: PreferencesManager,
) {
    /**
     * Serializes all public operations; a kotlinx Mutex is not reentrant, so admit and
     * recoverLocked are only called from code already inside locked.
     */
    private val mutex = Mutex()

    @Inject
    constructor(
        local: LocalInventories,
        identity: CloudIdentity,
        preferences: PreferencesManager,
    ) : this(
        local.store,
        identity.session,
        identity.deletionRequest,
        preferences,
    )

    /**
     * Switches to the IO dispatcher before taking the lock, so the store and preference calls run
     * off the caller's thread.
     */
    private suspend fun <T> locked(action: suspend () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { action() }
    }

    /**
     * Captures the person's cloud access before reading pending client work, then builds the
     * store's review inside the session's attachment for that sign-in id; admit later checks the
     * bundled access and review.
     */
    suspend fun review(personId: String): ClientPersonDeletionReview = locked {
        val access = store.captureCloudAccess(personId)
        val pending = preferences.reviewClientDeletion()
        active.withPersonAttachment(personId, access.signInId) {
            ClientPersonDeletionReview(store.reviewPersonDeletion(access), pending, access)
        }
    }

    /**
     * NonCancellable covers both the lock and the body, so once started the store denial and
     * session update finish even if the caller is cancelled; any non-cancellation failure is
     * wrapped with the person id.
     */
    suspend fun recordRemoteDeletion(personId: String): Unit = withContext(NonCancellable) { locked {
        try {
            // The store denies the person before the session learns of the deletion.
            store.denyCloudPerson(personId)
            active.personDeleted(personId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            throw RemotePersonDeletionRecoveryRequired(personId, failure)
        }
    } }

    suspend fun commit(
        review: ClientPersonDeletionReview,
        confirmed: ConfirmedPersonDeletion,
    ): ClientPersonDeletionProgress = locked {
        // The native admission is recorded before the request advances; if the request step then
        // fails, recovery finds an admission without matching progress and reports
        // CancellationRequired.
        admit(review, confirmed)
        request.commit(confirmed)
        // recoverLocked returns null only when there is neither an admission nor saved progress,
        // so after admit succeeds this check holds.
        checkNotNull(recoverLocked())
    }

    suspend fun prepare(
        review: ClientPersonDeletionReview,
        confirmed: ConfirmedPersonDeletion,
    ): ClientPersonDeletionProgress = locked {
        // Same admission as commit, but the request is only prepared.
        admit(review, confirmed)
        request.prepare(confirmed)
        checkNotNull(recoverLocked())
    }

    private suspend fun admit(
        review: ClientPersonDeletionReview,
        confirmation: ConfirmedPersonDeletion,
    ) {
        // The confirmation must name the same person as the native review it is applied to.
        check(confirmation.review.personId == review.native.personId) {
            "Confirm deletion for the reviewed Person."
        }
        // A saved request blocks a new admission unless it is cancelled or matches this review id
        // and person. For example, Pending progress for review A rejects a confirmation for review
        // B but accepts a retry of A.
        request.progress()?.also { progress ->
            check(
                progress.phase == DeletionRequestPhase.Cancelled ||
                    (progress.reviewId == confirmation.review.id &&
                        progress.personId == confirmation.review.personId),
            ) { "Finish the current deletion request." }
        }
        // The record a successful beginPersonDeletionAdmission leaves pending, compared below to
        // recognise a retry.
        val expected = PersonDeletionAdmission(confirmation.review.id, review.native)
        // The admission is written only inside the preferences scope for the reviewed pending work
        // and the session attachment for the reviewed person and sign-in id.
        preferences.withClientDeletionReview(review.pendingWork) {
            active.withPersonAttachment(review.native.personId, review.native.signInId) {
                try {
                    store.beginPersonDeletionAdmission(confirmation.review.id, review.access, review.native)
                } catch (failed: Exception) {
                    // An identical admission already recorded counts as success.
                    if (store.pendingPersonDeletionAdmission() != expected) throw failed
                }
            }
        }
    }

    /**
     * May settle a finished admission and notify the session; null means no admission and no saved
     * request.
     */
    suspend fun recover(): ClientPersonDeletionProgress? = locked { recoverLocked() }

    /**
     * A null expectedReviewId skips the review-id check.
     */
    suspend fun resume(expectedReviewId: String? = null): ClientPersonDeletionProgress = locked {
        val progress = recoverLocked()
            ?: throw IllegalStateException("There is no admitted deletion request.")
        check(expectedReviewId == null || progress.reviewId == expectedReviewId) {
            "Use the current deletion request."
        }
        // Only in-flight phases are handed to the request; Accepted, Cancelled and
        // CancellationRequired are returned unchanged.
        if (progress.phase !in setOf(
                ClientPersonDeletionPhase.Prepared,
                ClientPersonDeletionPhase.Pending,
                ClientPersonDeletionPhase.Cancelling,
            )
        ) return@locked progress
        request.resume()
        checkNotNull(recoverLocked())
    }

    suspend fun cancel(
        accessToken: String? = null,
        expectedReviewId: String? = null,
    ): ClientPersonDeletionProgress = locked {
        val progress = recoverLocked()
            ?: throw IllegalStateException("There is no admitted deletion request.")
        check(expectedReviewId == null || progress.reviewId == expectedReviewId) {
            "Use the current deletion request."
        }
        // Finished requests are returned as they are, so repeated cancels do not fail.
        if (progress.phase in setOf(
                ClientPersonDeletionPhase.Accepted,
                ClientPersonDeletionPhase.Cancelled,
            )
        ) return@locked progress
        // Here the admission has no matching request, so the request is cancelled by the
        // admission's review and person ids, and an access token is mandatory.
        if (progress.phase == ClientPersonDeletionPhase.CancellationRequired) {
            val recoveryReviewId = progress.reviewId
            val personId = progress.personId
            val token = checkNotNull(accessToken) { "Sign in to cancel this deletion request." }
            request.cancel(recoveryReviewId, personId, token)
        } else {
            request.cancel(accessToken)
        }
        checkNotNull(recoverLocked())
    }

    /**
     * Reads the admission, the pending erasure and the saved progress, then checks their
     * combination; must run under the mutex because it can settle the admission.
     */
    private suspend fun recoverLocked(): ClientPersonDeletionProgress? {
        val admission = store.pendingPersonDeletionAdmission()
        val pendingErasure = store.pendingLocalClientErasure()
        val storedProgress = request.progress()
        // Without an admission, the only consistent saved states are Cancelled and Accepted.
        if (admission == null) {
            if (storedProgress == null) {
                check(pendingErasure == null) { "Finish the confirmed Client erasure." }
                return null
            }
            when (storedProgress.phase) {
                DeletionRequestPhase.Cancelled -> {
                    check(pendingErasure == null) {
                        "A cancelled deletion cannot own a committed erasure."
                    }
                    return storedProgress.progress(ClientPersonDeletionPhase.Cancelled)
                }
                DeletionRequestPhase.Accepted -> {
                    // The pending erasure must belong to this review. If none is pending, this
                    // review's erasure must already be complete. With reviewId R, a pending
                    // erasure R passes, and so does no pending erasure once R's erasure is
                    // complete.
                    check(
                        pendingErasure?.id == storedProgress.reviewId ||
                            (pendingErasure == null &&
                                store.isLocalClientErasureComplete(storedProgress.reviewId)),
                    ) { "Recover the Client erasure belonging to this accepted deletion." }
                    // Runs on every recovery of an accepted request, so the session can be told
                    // more than once.
                    active.personDeleted(storedProgress.personId)
                    return storedProgress.progress(
                        ClientPersonDeletionPhase.Accepted,
                        pendingErasure,
                    )
                }
                else -> throw IllegalStateException(
                    "The saved deletion request has no native admission. " +
                        "Keep this Client closed and recover its custody."
                )
            }
        }
        // An admission and an erasure plan must never be pending together.
        check(pendingErasure == null) { "Client deletion recovery has conflicting plans." }
        // An admission with no request, or with a cancelled request for another review, yields
        // CancellationRequired. That result carries the admission's ids, which cancel then uses.
        if (
            storedProgress == null ||
            (
                storedProgress.phase == DeletionRequestPhase.Cancelled &&
                    storedProgress.reviewId != admission.id
                )
        ) return ClientPersonDeletionProgress(
            admission.id,
            admission.review.personId,
            ClientPersonDeletionPhase.CancellationRequired,
        )
        // Any other saved request must belong to exactly this admission.
        check(
            storedProgress.reviewId == admission.id &&
                storedProgress.personId == admission.review.personId,
        ) { "Resume the encrypted request belonging to this native admission." }
        // Only Cancelled and Accepted settle the admission; in-flight phases return without
        // touching the store.
        val outcome = when (storedProgress.phase) {
            DeletionRequestPhase.Prepared -> return storedProgress.progress(ClientPersonDeletionPhase.Prepared)
            DeletionRequestPhase.Pending -> return storedProgress.progress(ClientPersonDeletionPhase.Pending)
            DeletionRequestPhase.Cancelling -> return storedProgress.progress(ClientPersonDeletionPhase.Cancelling)
            DeletionRequestPhase.Cancelled -> {
                // The settlement result is not used for a cancelled request.
                store.settlePersonDeletionAdmission(admission, PersonDeletionOutcome.Cancelled)
                return storedProgress.progress(ClientPersonDeletionPhase.Cancelled)
            }
            // The session is told before the admission is settled as accepted.
            DeletionRequestPhase.Accepted -> {
                active.personDeleted(storedProgress.personId)
                PersonDeletionOutcome.Accepted
            }
        }
        // The erasure returned by settling the accepted admission is reported with the progress.
        return storedProgress.progress(
            ClientPersonDeletionPhase.Accepted,
            store.settlePersonDeletionAdmission(admission, outcome),
        )
    }

    /**
     * Copies the review id, person id and receipt from the saved progress and adds the client
     * phase and optional erasure.
     */
    private fun PersonDeletionProgress.progress(
        phase: ClientPersonDeletionPhase,
        erasure: LocalClientErasure? = null,
    ) = ClientPersonDeletionProgress(reviewId, personId, phase, receipt, erasure)
}
