package com.norsarix.app.identity

import android.content.Context
import com.norsarix.identity.ClientDeletionReceipt
import com.norsarix.identity.DeletionRequestPhase
import com.norsarix.identity.EncryptedDeletionReceiptVault
import com.norsarix.identity.EncryptedPersonDeletionVault
import com.norsarix.identity.PersonDeletionRequest
import com.norsarix.storage.LocalClientErasure
import com.norsarix.storage.Store
import com.norsarix.storage.acknowledgeDeletionReceipt
import com.norsarix.storage.isLocalClientErasureComplete
import com.norsarix.storage.pendingDeletionReceiptAcknowledgement
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the receipt of an accepted Person deletion in encrypted storage until
 * the Client erasure is complete and the receipt has been acknowledged.
 */
class ClientDeletionReceiptHandoff(
    private val context: Context,
    private val request: PersonDeletionRequest =
        PersonDeletionRequest(null, EncryptedPersonDeletionVault(context)),
    private val receipts: EncryptedDeletionReceiptVault = EncryptedDeletionReceiptVault(context),
) {
    // All handoff steps run on the IO dispatcher, serialized by one process-wide lock.
    private suspend fun <T> locked(action: suspend () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { action() } }

    suspend fun pending(): ClientDeletionReceipt? = locked {
        val saved = receipts.read()
        // With no acknowledgement pending, the saved receipt is returned unchanged, which may be
        // null.
        val required = Store(context).use { it.pendingDeletionReceiptAcknowledgement() } ?: return@locked saved
        when {
            // A saved receipt for another request is never overwritten here; the caller must
            // recover it first.
            saved != null && saved.requestId != required ->
                error("Recover the receipt belonging to this completed deletion.")
            saved == null -> {
                // An acknowledgement is pending without a stored receipt:
                // record the request id with no receipt body.
                receipts.preserve(required, null)
                // Read back the stored record rather than building one here.
                receipts.read()
            }
            else -> receipts.read()
        }
    }

    suspend fun acknowledge(requestId: String) = locked {
        Store(context).use {
            // The erasure is checked before anything is cleared, so an unfinished erasure keeps
            // its receipt.
            check(it.isLocalClientErasureComplete(requestId)) {
                "Finish Client erasure before continuing."
            }
        }
        // The vault is cleared before the store acknowledges. If acknowledging fails, pending()
        // still sees the request and stores its id again without a body.
        receipts.clear(requestId)
        Store(context).use { it.acknowledgeDeletionReceipt(requestId) }
        Unit
    }

    /**
     * Bind the receipt vault to a Client erasure. For a Person deletion, a
     * saved receipt must belong to this erasure, or else the request must be
     * absent or accepted for this erasure. Otherwise no receipt may be saved
     * and any request must be absent or cancelled; then nothing is returned.
     */
    internal suspend fun preserve(
        plan: LocalClientErasure,
        personDeletion: Boolean,
    ): Custody? = locked {
        val saved = receipts.read()
        // Without a Person deletion, no receipt may remain and no live request may exist.
        if (!personDeletion) {
            check(saved == null) { "Finish the previous receipt handoff." }
            val progress = request.progress()
            check(progress == null || progress.phase == DeletionRequestPhase.Cancelled) {
                "Recover the Person deletion request before erasing this Client."
            }
            return@locked null
        }
        // An existing receipt is kept, and the request is not consulted again.
        if (saved != null) {
            check(saved.requestId == plan.id) { "Resume the receipt belonging to this erasure." }
        } else {
            val progress = request.progress()
            check(progress == null || (
                progress.reviewId == plan.id && progress.phase == DeletionRequestPhase.Accepted
            )) {
                "Resume the accepted request belonging to this erasure."
            }
            // With no request, the erasure id is stored with a null receipt.
            receipts.preserve(plan.id, progress?.receipt)
        }
        Custody(receipts.retainedFiles(), "inventor-deletion-receipt-handoff-v1")
    }

    data class Custody(val files: List<File>, val keyAlias: String)

    /**
     * Held in the companion so all instances in the process share one lock.
     */
    private companion object { val mutex = Mutex() }
}
