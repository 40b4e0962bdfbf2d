/*
 * Stores a person-deletion request and moves it through the phases Prepared, Pending, Cancelling,
 * Cancelled and Accepted, writing each step to the vault before calling the identity API so that
 * an interrupted request can be resumed. Each public method runs through locked, reads and
 * validates the stored record, and passes it to dispatch or startCancellation, which send the API
 * call and settle the outcome. Writes made before or after a network call go through pendingWrite
 * and persistWrite. If a write fails, the next read retries it. The companion validate checks
 * per-phase field rules on records that are read, and on new or cancelling records before they are
 * written.
 */
package com.norsarix.identity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersonDeletionRequest(
    private val api: IdentityApi?,
    private val vault: PersonDeletionVault
) {
    /**
     * Holds a record whose vault write has not yet succeeded. It stays set when vault.write
     * throws, so read writes it again before loading.
     */
    private var pendingWrite: StoredPersonDeletion? = null
    /**
     * Serializes every public operation. The mutex is not reentrant, so private helpers must never
     * call locked.
     */
    private val mutex = Mutex()

    /**
     * Switches to Dispatchers.IO first and then takes the mutex, so vault and API calls run one at
     * a time and off the caller's thread.
     */
    private suspend fun <T> locked(action: suspend () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { action() } }

    /**
     * Returns null when the vault holds no record.
     */
    suspend fun progress(): PersonDeletionProgress? = locked { read()?.let(::progress) }

    /**
     * Stores the confirmation as Prepared without contacting the API. When a matching record
     * already exists, its current progress is returned instead.
     */
    suspend fun prepare(confirmed: ConfirmedPersonDeletion): PersonDeletionProgress =
        locked { progress(recordConfirmation(confirmed, DeletionRequestPhase.Prepared)) }

    /**
     * A reused Prepared record is moved to Pending by dispatch before the commit is sent.
     */
    suspend fun commit(confirmed: ConfirmedPersonDeletion): PersonDeletionProgress = locked {
        val deletion = recordConfirmation(confirmed, DeletionRequestPhase.Pending)
        dispatch(deletion)
    }

    private fun recordConfirmation(
        confirmed: ConfirmedPersonDeletion,
        phase: DeletionRequestPhase
    ): StoredPersonDeletion {
        // A Cancelled record from a different review is dropped so that a new review can start. A
        // Cancelled record for the same review is kept, and the first check rejects it.
        val saved = read()?.let { previous ->
            previous.takeUnless {
                it.phase == DeletionRequestPhase.Cancelled &&
                    it.reviewId != confirmed.review.id
            }
        }.also {
            check(
                it?.phase !in setOf(
                    DeletionRequestPhase.Cancelling,
                    DeletionRequestPhase.Cancelled
                )
            ) {
                "Cancellation has been requested. Finish cancelling this review."
            }
            // Any surviving record must belong to the same review and person as the confirmation.
            check(
                it == null || (
                    it.reviewId == confirmed.review.id &&
                        it.personId == confirmed.review.personId
                    )
            ) {
                "Finish the current deletion request before starting another."
            }
            // While the record is Prepared or Pending, the confirmation must equal the stored one.
            // An Accepted record for the same review passes every check and is returned unchanged.
            check(
                it == null ||
                    it.phase !in setOf(
                        DeletionRequestPhase.Prepared,
                        DeletionRequestPhase.Pending
                    ) ||
                    it.pending == confirmed
            ) {
                "Resume the exact confirmed deletion request."
            }
        } ?: StoredPersonDeletion(
            reviewId = confirmed.review.id,
            personId = confirmed.review.personId,
            phase = phase,
            pending = confirmed
        ).also {
            // Validates before writing, so an invalid confirmation throws and nothing is stored.
            validate(it)
            vault.write(it)
        }
        return saved
    }

    suspend fun resume(): PersonDeletionProgress = locked {
        // Accepted or Cancelled records are returned without any API call. Any other phase is sent
        // again.
        dispatch(checkNotNull(read()) { "There is no confirmed deletion request." })
    }

    suspend fun cancel(
        accessToken: String? = null
    ): PersonDeletionProgress = locked {
        startCancellation(
            checkNotNull(read()) {
                "There is no confirmed deletion request."
            },
            accessToken
        )
    }

    suspend fun cancel(
        reviewId: String,
        personId: String,
        accessToken: String?
    ): PersonDeletionProgress = locked {
        val previous = read()
        // A Cancelled record from another review is replaced by a fresh Cancelling record for the
        // given ids. The same fresh record is built when nothing is stored.
        val saved = previous?.takeIf {
            it.phase != DeletionRequestPhase.Cancelled || it.reviewId == reviewId
        } ?: StoredPersonDeletion(
            reviewId = reviewId,
            personId = personId,
            phase = DeletionRequestPhase.Cancelling,
            cancellationAccessToken = accessToken
        )
        // Rejects the call when an active record belongs to another review or person.
        check(saved.reviewId == reviewId && saved.personId == personId) {
            "Resume the exact admitted deletion review."
        }
        startCancellation(saved, accessToken)
    }

    private suspend fun startCancellation(
        saved: StoredPersonDeletion,
        accessToken: String?
    ): PersonDeletionProgress = run {
        check(saved.phase != DeletionRequestPhase.Accepted) {
            "Accepted deletion cannot be undone."
        }
        // A finished cancellation is reported again without calling the API.
        if (saved.phase == DeletionRequestPhase.Cancelled) return progress(saved)
        // The token comes from the argument, else the earlier cancellation token, else the
        // confirmation's token. For example, resuming a Cancelling record with a null argument
        // reuses its stored token.
        val cancelling = saved.copy(
            phase = DeletionRequestPhase.Cancelling,
            pending = null,
            cancellationAccessToken =
                accessToken
                    ?: saved.cancellationAccessToken
                    ?: checkNotNull(saved.pending).accessToken
        ).also(::validate)
        // Persisted before the network call, so a crash leaves a Cancelling record that resume can
        // continue.
        pendingWrite = cancelling
        persistWrite()
        dispatch(cancelling)
    }

    private suspend fun dispatchCancellation(
        saved: StoredPersonDeletion
    ): PersonDeletionProgress {
        // A successful call yields Cancelled. PersonDeleted for this person means the deletion
        // already took effect, so Accepted is recorded. Any other exception propagates and leaves
        // the Cancelling record stored.
        val phase = try {
            checkNotNull(api) { "Cloud identity is not configured for this build." }
                .cancelDeletion(
                    checkNotNull(saved.cancellationAccessToken),
                    saved.reviewId,
                    saved.personId
                )
            DeletionRequestPhase.Cancelled
        } catch (deleted: PersonDeleted) {
            if (deleted.personId != saved.personId) throw deleted
            DeletionRequestPhase.Accepted
        }
        return settle(saved, phase)
    }

    private suspend fun dispatch(
        deletion: StoredPersonDeletion
    ): PersonDeletionProgress {
        val saved = deletion
        // Prepared is written as Pending before the commit is sent. This write skips pendingWrite,
        // so a failure here throws directly.
        if (saved.phase == DeletionRequestPhase.Prepared) {
            val pending = saved.copy(phase = DeletionRequestPhase.Pending)
            vault.write(pending)
            return dispatch(pending)
        }
        if (saved.phase == DeletionRequestPhase.Cancelling) return dispatchCancellation(saved)
        // Accepted and Cancelled records are only reported.
        if (saved.phase != DeletionRequestPhase.Pending) return progress(saved)
        val confirmed = checkNotNull(saved.pending)
        // PersonDeleted for the same person counts as accepted with no receipt. Other failures
        // leave Pending stored so that resume can retry.
        val receipt = try {
            checkNotNull(api) { "Cloud identity is not configured for this build." }
                .commitDeletion(
                    confirmed.accessToken,
                    confirmed.challenge,
                    confirmed.idToken,
                    confirmed.review,
                    true
                )
        } catch (deleted: PersonDeleted) {
            if (deleted.personId != saved.personId) throw deleted
            null
        }
        return settle(saved, DeletionRequestPhase.Accepted, receipt)
    }

    private fun settle(
        saved: StoredPersonDeletion,
        phase: DeletionRequestPhase,
        receipt: DeletionReceipt? = null
    ): PersonDeletionProgress {
        // Clears the confirmation and cancellation token. receiptUrl stays null for cancellations
        // or when no receipt came back.
        val settled = saved.copy(
            phase = phase,
            pending = null,
            receiptUrl = receipt?.privateUrl,
            cancellationAccessToken = null
        )
        pendingWrite = settled
        persistWrite()
        return progress(settled)
    }

    private fun persistWrite() {
        pendingWrite?.let(vault::write)
        pendingWrite = null
    }

    private fun read(): StoredPersonDeletion? {
        persistWrite()
        // An invalid stored record throws IllegalStateException, which blocks every operation
        // until the vault changes.
        return vault.read()?.also(::validate)
    }

    /**
     * The receipt is rebuilt from the stored URL when one exists.
     */
    private fun progress(saved: StoredPersonDeletion): PersonDeletionProgress =
        PersonDeletionProgress(
            reviewId = saved.reviewId,
            personId = saved.personId,
            phase = saved.phase,
            receipt = saved.receiptUrl?.let(::DeletionReceipt)
        )

    companion object {
        fun validate(saved: StoredPersonDeletion) {
            // Both ids must be exactly 32 lowercase hexadecimal characters.
            check(saved.reviewId.matches(Regex("[0-9a-f]{32}")) &&
                saved.personId.matches(Regex("[0-9a-f]{32}")))
            when (saved.phase) {
                DeletionRequestPhase.Prepared,
                DeletionRequestPhase.Pending -> {
                    val pending = checkNotNull(saved.pending)
                    check(
                        saved.cancellationAccessToken == null &&
                            saved.receiptUrl == null &&
                            pending.review.id == saved.reviewId &&
                            pending.review.personId == saved.personId
                    )
                    // The challenge must expire strictly after it was created, so createdAt 100
                    // with expiresAt 100 fails. The review must also expire at the same moment as
                    // the challenge.
                    check(
                        pending.challenge.id.matches(Regex("[0-9a-f]{32}")) &&
                            pending.challenge.nonce.length >= 32 &&
                            pending.challenge.createdAt >= 0 &&
                            pending.challenge.expiresAt > pending.challenge.createdAt &&
                            pending.review.expiresAt == pending.challenge.expiresAt
                    )
                    check(pending.accessToken.isNotBlank() && pending.idToken.isNotBlank())
                }
                DeletionRequestPhase.Cancelling -> {
                    check(
                        saved.pending == null &&
                            saved.receiptUrl == null &&
                            saved.cancellationAccessToken?.isNotBlank() == true
                    )
                }
                DeletionRequestPhase.Accepted -> {
                    check(
                        saved.pending == null &&
                            saved.cancellationAccessToken == null
                    )
                    // Converts the stored URL into a DeletionReceipt the same way progress does,
                    // so an unusable URL fails here when it is read.
                    saved.receiptUrl?.let(::DeletionReceipt)
                }
                DeletionRequestPhase.Cancelled ->
                    check(
                        saved.pending == null &&
                            saved.receiptUrl == null &&
                            saved.cancellationAccessToken == null
                    )
            }
        }
    }
}
