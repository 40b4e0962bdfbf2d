/*
 * Stages a correction as a stored review, then either commits or discards it. reviewCorrection
 * previews the correction against the replica checkpoint and requires an evaluated, effective
 * outcome. It then stores the review under a metadata key and a blob root, both keyed by the
 * action id, which it returns as the handle. saveCorrectionReview marks the review attempted in
 * one transaction, then applies it in a second; the review is rejected as stale if the checkpoint
 * has moved. Every public function here synchronizes on the Store.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.ReconciliationOutcomeStatus
import com.norsarix.reconciliation.ReconciliationStatus

private fun correctionKey(inv: String, handle: String): String {
    // The handle must be exactly 32 lowercase hex characters, so it never contains ':' and cannot
    // blur the inventory and handle parts of the key.
    require(handle.matches(Regex("[0-9a-f]{32}"))) { "Invalid correction review handle." }
    return "correction:$inv:$handle"
}

fun Store.reviewCorrection(person: String, inv: String, kind: CorrectionOperationKind, body: CorrectionBodyDocument, replacement: ReplacementDraftDocument? = null): String = synchronized(this) {
    transaction {
        // The body must describe the same kind that is being reviewed.
        check(body.kind == kind)
        val checkpoint = replicaCheckpoint(person, inv)
        val action = ReplicaOperationId(Store.id())
        // A replacement must match the operation kind and equal a draft already in sync activity;
        // its cancelId goes to the preview so the preview evaluates the cancellation too.
        val replacementIds = replacement?.let {
            check(it.intent.kind?.supported == kind.operationKind)
            check(syncActivity(person, inv).drafts.any { draft -> draft == it }) { "Confirm cancellation before reviewing a new correction." }
            listOf(it.cancelId.value)
        }.orEmpty()
        // Without a replacement, replacementIds is empty and the preview evaluates only the new
        // action.
        val result = preview(checkpoint, previewIntent(person, inv, action.value, kind.operationKind, body.retainedEnvelope(), replacementIds))
        check(result.status == ReconciliationStatus.Evaluated) { "These repairs cannot be reviewed (${result.code}). Keep the proposal and review its mappings." }
        val outcome = result.outcome(OperationId(action.value))
        check(outcome.status == ReconciliationOutcomeStatus.Effective) { "Resolve every Kind, Detail and File in repair before saving (${outcome.code})." }
        // The checkpoint token captured here is what checkCorrectionReview later compares against;
        // attempted starts false.
        val review = CorrectionReviewDocument(
            ReplicaInventoryId(inv), action, kind, body,
            checkpointToken(checkpoint.retainedEnvelope), inventorySnapshot(person, inv),
            InventoryReader.read(result.evaluatedState()), false, replacement
        )
        // This blob root uses category 'correction-review' and the action id, which are the same
        // values discardCorrectionReview deletes by.
        roots(person, inv, "correction-review", action.value, review.retainedEnvelope())
        saveMetadata(correctionKey(inv, action.value), Store.encoded(review.retainedEnvelope()))
        action.value
    }
}

fun Store.correctionReview(person: String, inv: String, handle: String): CorrectionReviewDocument = synchronized(this) {
    // The caller is authorized before the review is read; a handle with no stored review fails
    // with an error.
    authorize(person, inv)
    CorrectionReviewCodec.decode(
        metadata(correctionKey(inv, handle))
            ?: error("This correction review is no longer available.")
    )
}

// A review is stale when its action is not yet recorded and the checkpoint has moved since it was made.
private fun Store.checkCorrectionReview(person: String, inv: String, review: CorrectionReviewDocument) {
    val checkpoint = replicaCheckpoint(person, inv)
    // A null operations list fails here rather than being treated as empty.
    val recorded = requireNotNull(checkpoint.operations).any { it.id == review.actionId }
    // Example: the action was recorded by an earlier attempt and the token differs; recorded is
    // true, so the review is still accepted.
    if (!recorded && review.checkpointToken != checkpointToken(checkpoint.retainedEnvelope)) throw StaleCorrectionReview()
}

fun Store.saveCorrectionReview(person: String, inv: String, handle: String): InventorySnapshot {
    synchronized(this) {
        // The attempt is persisted first so a later retry sees the review as already attempted.
        val review = transaction {
            val current = correctionReview(person, inv, handle)
            checkCorrectionReview(person, inv, current)
            // The stored copy is rewritten with attempted = true before any operation is applied.
            val attempted = current.copy(attempted = true)
            saveMetadata(correctionKey(inv, handle), Store.encoded(attempted.retainedEnvelope()))
            attempted
        }
        val result = transaction {
            // Staleness is checked again inside the applying transaction.
            checkCorrectionReview(person, inv, review)
            // With a replacement, the result is a fresh snapshot after saveReplacement; otherwise
            // it is whatever saveEffectiveIntent returns.
            review.replacement?.let {
                saveReplacement(
                    person,
                    inv,
                    it,
                    review.actionId.value,
                    review.body.retainedEnvelope()
                )
                inventorySnapshot(person, inv)
            } ?: saveEffectiveIntent(
                person, inv, review.actionId.value, review.kind.operationKind,
                review.body.retainedEnvelope()
            )
        }
        // The Committed boundary is reached only after both transactions have completed.
        hit(Store.Boundary.Committed)
        return result
    }
}

fun Store.discardCorrectionReview(person: String, inv: String, handle: String) = synchronized(this) {
    transaction {
        authorize(person, inv)
        // Deleting an absent key or root affects no rows, so discarding an unknown valid handle
        // succeeds.
        db.execSQL("DELETE FROM local_metadata WHERE key=?", arrayOf(correctionKey(inv, handle)))
        db.execSQL("DELETE FROM blob_root WHERE inventory_id=? AND category='correction-review' AND reference_id=?", arrayOf(inv, handle))
    }
}
