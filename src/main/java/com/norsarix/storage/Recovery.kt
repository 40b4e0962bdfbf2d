/*
 * Recovery workflows for an inventory's replicated operation log: previewing new local operations,
 * listing ineffective own actions and cancellations that invite a replacement, reviewing and
 * confirming cancellations, saving replacements, and reading an operation's photos. Each Store
 * function here locks the Store, and all but the photo reader run in a transaction; nested calls
 * such as syncActivity inside dismissActivity re-enter the same lock, which JVM monitors allow. A
 * proposed operation is judged by appending it to the checkpoint and running
 * Reconciliation.evaluate before anything is stored. Review, confirm and save accept retries with
 * the same ids, verifying and returning what was already written.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.Reconciliation
import com.norsarix.reconciliation.ReconciliationOutcomeStatus
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.SupportedOperationKind
import java.security.MessageDigest

/**
 * Throws IllegalStateException when the inventory has no inventory_state row or its replica_id is
 * null; the result is compared with replicaId to tell this Client's operations apart.
 */
private fun Store.replica(inv: String) = ReplicaClientId(checkNotNull(scalar("SELECT replica_id FROM inventory_state WHERE inventory_id=?", inv)))

/**
 * Builds but does not store an operation. When id already exists, the stored operation is returned
 * after a check that it matches the request, so a retry with the same id yields the same
 * operation.
 */
fun Store.previewIntent(person: String, inv: String, id: String, kind: SupportedOperationKind, body: JsonObject, requires: List<String> = emptyList()): ReplicaOperationDescriptor {
    val request = StoreOperationRequest(ReplicaOperationId(id), kind, body, requires.map(::ReplicaOperationId))
    operation(person, inv, id)?.let {
        check(ReplicaDocumentCodec.matches(it, request))
        return it
    }
    val checkpoint = replicaCheckpoint(person, inv)
    // The new logical time is one above the highest in the checkpoint, reading a missing time as
    // 0: times 3, none and 7 give 8, and an empty log gives 1.
    val requiredTime = requireNotNull(checkpoint.operations).maxOfOrNull { it.logicalTime ?: 0uL } ?: 0uL
    // Keeps the +1 below from wrapping around to 0.
    check(requiredTime < ULong.MAX_VALUE) { "Logical clock exhausted." }
    return ReplicaDocumentCodec.localOperation(
        request,
        ReplicaInventoryId(inv),
        replica(inv),
        checkNotNull(scalar("SELECT next_sequence FROM inventory_state WHERE inventory_id=?", inv)).toULong(),
        checkpoint.latestRevision,
        requiredTime + 1u,
    )
}

fun preview(checkpoint: JsonObject, operation: ReplicaOperationDescriptor) =
    preview(ReplicaDocumentCodec.checkpoint(checkpoint), operation)

/**
 * Evaluates the checkpoint as if operation were appended, without storing anything.
 */
fun preview(checkpoint: ReplicaCheckpointDocument, operation: ReplicaOperationDescriptor) =
    Reconciliation.evaluate((requireNotNull(checkpoint.operations) + operation).let { ReplicaDocumentCodec.withOperations(checkpoint, it).retainedEnvelope })

fun Store.syncActivity(person: String, inv: String) = synchronized(this) {
    transaction {
        val checkpoint = replicaCheckpoint(person, inv)
        val evaluation = Reconciliation.evaluate(checkpoint.retainedEnvelope)
        // Outcomes are only read once the log evaluated; any other status is reported as needing a
        // newer Inventor.
        check(evaluation.status == ReconciliationStatus.Evaluated) { "Update Inventor to read this Inventory." }
        val own = replica(inv)
        val metadata = syncMetadata(person, inv)
        val operations = checkpoint.operationsById()
        val notices = ArrayList<RecoveryActivityNotice>()
        val drafts = ArrayList<ReplacementDraftDocument>()
        for ((id, value) in operations) {
            val outcome = evaluation.outcome(OperationId(id.value))
            // Only this Client's own operations that reconciliation made ineffective become
            // notices; dismissed ones stay in the list with their flag set.
            if (value.replicaId == own && outcome.status == ReconciliationOutcomeStatus.Ineffective) notices += RecoveryActivityNotice(id, outcome.code, id in metadata.dismissed, value)
            if (value.kind?.supported == SupportedOperationKind.CancelAction) {
                // Both lookups throw if a cancellation carries no target id or targets an
                // operation absent from the checkpoint.
                val cancelled = checkNotNull(value.body?.operationId)
                val target = checkNotNull(operations[cancelled])
                // Cancellations of this Client's own actions can be followed by a replacement draft
                if (target.replicaId == own && id !in metadata.replacements) drafts += ReplacementDraftDocument(checkNotNull(target.id), id, target)
            }
        }
        SyncActivityDocument(notices, drafts, pendingSyncProgress(person, inv) == ReplicaProgress.WaitingForUpdate)
    }
}

fun Store.dismissActivity(person: String, inv: String, id: String) {
    synchronized(this) {
        transaction {
            val target = ReplicaOperationId(id)
            // Only an operation currently listed as a notice can be dismissed, so stale or unknown
            // ids are rejected.
            check(syncActivity(person, inv).activity.any { it.operationId == target }) { "This action no longer needs review." }
            val metadata = syncMetadata(person, inv)
            saveSyncMetadata(inv, metadata.copy(dismissed = metadata.dismissed + target))
        }
    }
}

fun Store.reviewCancellation(person: String, inv: String, originalId: String, cancelId: String) = synchronized(this) {
    transaction {
        val checkpoint = replicaCheckpoint(person, inv)
        val operations = checkpoint.operationsById()
        val originalOperationId = ReplicaOperationId(originalId)
        val cancellationId = ReplicaOperationId(cancelId)
        val original = checkNotNull(operations[originalOperationId])
        check(original.replicaId == replica(inv)) { "Review this action on its originating Client." }
        check(original.kind?.supported !in setOf(SupportedOperationKind.DeleteItem, SupportedOperationKind.CancelAction)) { "Permanent deletion and cancellation cannot be withdrawn." }
        // Because previewIntent returns an already stored operation for cancelId, a repeated
        // review compares against that same cancellation.
        val cancel = previewIntent(person, inv, cancelId, SupportedOperationKind.CancelAction, RecoveryProjectionCodec.cancelBody(originalOperationId))
        val before = Reconciliation.evaluate(checkpoint.retainedEnvelope)
        val after = preview(checkpoint, cancel)
        check(after.status == ReconciliationStatus.Evaluated) { "Cancellation needs a compatible Inventory." }
        // Collect every operation that directly or transitively requires the original
        val consequences = mutableSetOf(originalOperationId)
        // Repeats until a pass adds no id. If B requires the original and C requires B, C is added
        // in the same pass as B or the next one, and the loop ends after a pass with no growth.
        // The inner before shadows the evaluation and is what the while condition reads.
        do {
            val before = consequences.size
            operations.forEach { (id, operation) -> if (requireNotNull(operation.requires).any(consequences::contains)) consequences += id }
        } while (before != consequences.size)
        // Also counts any operation whose outcome differs once the cancellation is appended, even
        // with no requires link.
        operations.keys.forEach { id -> if (before.outcomes[OperationId(id.value)] != after.outcomes[OperationId(id.value)]) consequences += id }
        consequences -= originalOperationId
        // The token is the SHA-256 of the encoded checkpoint and proposed cancellation, written as
        // two hex digits per byte; consequences are sorted so equal inputs give equal documents.
        CancellationReviewDocument(originalOperationId, cancellationId, MessageDigest.getInstance("SHA-256").digest(Store.encoded(RecoveryProjectionCodec.reviewTokenDocument(checkpoint, cancel)).toByteArray()).joinToString("") { "%02x".format(it) }, consequences.sorted(), original)
    }
}

fun Store.confirmCancellation(person: String, inv: String, review: CancellationReviewDocument) = synchronized(this) {
    transaction {
        val existing = replicaCheckpoint(person, inv).operationsById()[review.cancelId]
        // A cancellation already stored under cancelId means a retried confirm; it is accepted
        // only if it cancels the same original.
        if (existing != null) {
            check(existing.kind?.supported == SupportedOperationKind.CancelAction && existing.body?.operationId == review.originalId)
            syncActivity(person, inv)
        } else {
            // Rebuilding the review and requiring full equality, token included, rejects a confirm
            // made after the log changed since the consequences were shown.
            check(reviewCancellation(person, inv, review.originalId.value, review.cancelId.value) == review) { "The Inventory changed. Review the consequences again." }
            val cancellation = draft(person, inv, review.cancelId.value, SupportedOperationKind.CancelAction, RecoveryProjectionCodec.cancelBody(review.originalId))
            submit(person, inv, cancellation)
            syncActivity(person, inv)
        }
    }
}

fun Store.saveReplacement(person: String, inv: String, replacement: ReplacementDraftDocument, actionId: String, body: JsonObject) = synchronized(this) {
    transaction {
        val metadata = syncMetadata(person, inv)
        val replacementActionId = ReplicaOperationId(actionId)
        // A replacement already recorded for this cancellation means a retry: it must use the same
        // action id and an identical body, and the stored operation is returned.
        metadata.replacements[replacement.cancelId]?.let {
            check(it == replacementActionId) { "This draft was already saved." }
            return@transaction checkNotNull(operation(person, inv, actionId)).also { check(it.body?.retainedEnvelope == body) { "Retry values changed." } }
        }
        check(syncActivity(person, inv).drafts.any { it == replacement }) { "Confirm cancellation before reviewing a new action." }
        val kind = requireNotNull(replacement.intent.kind?.supported) { "Update Inventor before replacing this action." }
        // The candidate lists the cancellation in requires, as does the operation drafted below.
        val candidate = previewIntent(person, inv, actionId, kind, body, listOf(replacement.cancelId.value))
        val replacementPreview = preview(replicaCheckpoint(person, inv), candidate)
        // Nothing is written unless the candidate evaluates as effective; the cancellation and
        // original remain as they are.
        check(replacementPreview.status == ReconciliationStatus.Evaluated && replacementPreview.outcome(OperationId(actionId)).status == ReconciliationOutcomeStatus.Effective) { "These values cannot take effect. The cancellation and original values are still saved." }
        val operation = draft(person, inv, actionId, kind, body, listOf(replacement.cancelId.value))
        submit(person, inv, operation)
        // Recorded after submit in the same transaction; this mapping removes the draft from
        // syncActivity and routes later calls to the retry branch above.
        saveSyncMetadata(inv, metadata.copy(replacements = metadata.replacements + (replacement.cancelId to replacementActionId)))
        operation
    }
}

/**
 * Runs under the Store lock without a transaction. The photo is looked up only in this operation's
 * envelope, so a photo id that operation does not carry fails.
 */
fun Store.intentPhoto(person: String, inv: String, operationId: String, photoId: String) = synchronized(this) {
    val operation = checkNotNull(operation(person, inv, operationId)) { "Original action is unavailable." }
    val photo = checkNotNull(ReplicaDocumentCodec.photo(operation.retainedEnvelope, photoId)) { "Photo access denied." }
    photo.mediaType to bytes(person, photo.blobId)
}
