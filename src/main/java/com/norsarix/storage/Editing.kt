/*
 * Edits an inventory through reconciled operations: a save drafts an operation, checks inside a
 * transaction that reconciling the replica checkpoint with it makes that operation effective, then
 * submits it and returns the snapshot read from the evaluated state. Detail reviews (promotion,
 * retirement, choice) run the same evaluation as a dry run. They compare each item's projected
 * Detail rows before and after, and return a document carrying a SHA-256 token of the checkpoint
 * they ran on. saveDetailReview accepts that document only while the token still matches, unless
 * its action is already recorded, and then saves through saveEffectiveIntent. Every public entry
 * point holds the store's monitor.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.DetailPromotionCandidate
import com.norsarix.reconciliation.Details
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.Reconciliation
import com.norsarix.reconciliation.ReconciliationOutcomeStatus
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.SupportedOperationKind
import java.security.MessageDigest

/**
 * Item edits take the generic save path as an EditItem operation whose body the codec builds from
 * the item id and the changes; actionId is the id its outcome is looked up by.
 */
fun Store.saveEditor(
    person: String,
    inv: String,
    itemId: String,
    actionId: String,
    changes: EditorChangesDocument,
): InventorySnapshot = synchronized(this) {
    saveEffectiveIntent(
        person,
        inv,
        actionId,
        SupportedOperationKind.EditItem,
        EditingDocumentCodec.editorBody(itemId, changes),
    )
}

fun Store.saveEffectiveIntent(
    person: String,
    inv: String,
    actionId: String,
    kind: SupportedOperationKind,
    body: JsonObject,
): InventorySnapshot = synchronized(this) {
    // Under the store's lock before the transaction, as every other write takes them: a transaction
    // opened first waited for the lock while a sync held it and waited for the transaction.
    val operation = transaction {
        val candidate = draft(person, inv, actionId, kind, body)
        val checkpoint = replicaCheckpoint(person, inv)
        // If an operation with the candidate's id is already in the checkpoint, as on a repeated
        // save with the same actionId, the checkpoint is evaluated as it stands, so the operation
        // is not appended a second time.
        val preview = if (checkpoint.operations.orEmpty().any { it.id == candidate.id }) {
            checkpoint
        } else {
            ReplicaDocumentCodec.appendOperation(checkpoint, candidate)
        }
        // Evaluation runs before anything is submitted, so a change that is not evaluated or not
        // effective throws out of the transaction and leaves the Item unchanged, as the messages
        // say.
        val evaluated = Reconciliation.evaluate(preview.retainedEnvelope)
        check(evaluated.status == ReconciliationStatus.Evaluated) {
            "These changes cannot be evaluated (${evaluated.code}). Your Item has not been changed."
        }
        val outcome = evaluated.outcome(OperationId(actionId))
        check(outcome.status == ReconciliationOutcomeStatus.Effective) {
            "These changes cannot take effect (${outcome.code}). Your Item has not been changed."
        }
        candidate
    }
    // The submitted execution is checked on its own outcome as well; only an Effective outcome
    // reaches the Committed boundary and the returned snapshot.
    val execution = submit(person, inv, operation)
    val outcome = execution.outcome(OperationId(actionId))
    check(outcome.status == ReconciliationOutcomeStatus.Effective) {
        "These changes cannot take effect (${outcome.code}). Your Item has not been changed."
    }
    hit(Store.Boundary.Committed)
    InventoryReader.read(execution.evaluatedState())
}

fun Store.editorSnapshot(person: String, inv: String, itemId: String): EditorSnapshotDocument = synchronized(this) {
    val snapshot = inventorySnapshot(person, inv)
    val item = snapshot.item(itemId)
    // single throws unless exactly one kind in the setup has the item's kindId, so a missing or
    // duplicated kind fails here instead of yielding a label.
    val kind = snapshot.setup.kinds.entries.single { it.key.value == item.kindId }.value
    EditorSnapshotDocument(
        item,
        Details.project(snapshot, itemId),
        snapshot,
        kind.label,
    )
}

fun Store.promotionCandidates(person: String, inv: String, itemId: String, detailId: String): List<DetailPromotionCandidate> = synchronized(this) {
    val snapshot = inventorySnapshot(person, inv)
    val contexts = itemContexts(snapshot)
    // Each candidate's context is replaced by its item's path label; getValue throws if a
    // candidate names an item that is not in the snapshot.
    Details.promotionCandidates(snapshot, itemId, detailId).map { it.copy(context = contexts.getValue(it.itemId)) }
}

fun Store.reviewPromotion(
    person: String,
    inv: String,
    itemId: String,
    detailId: String,
    selections: List<DetailPromotionSelectionDocument> = emptyList(),
    recommended: Boolean = false,
): DetailReviewDocument = synchronized(this) {
    transaction {
        val snapshot = inventorySnapshot(person, inv)
        val source = snapshot.item(itemId)
        // Only a Detail without a definitionId can be promoted; single throws if the item has no
        // such Detail with this id, or more than one.
        val detail = source.details.single { it.id == detailId && it.definitionId == null }
        val row = Details.project(snapshot, itemId).single { it.detailId == detailId }
        detailReview(
            person,
            inv,
            EditingDocumentCodec.promotionInput(
                Store.id(),
                snapshot,
                source,
                detail,
                row,
                selections,
                recommended,
            ),
        )
    }
}

fun Store.reviewRetirement(person: String, inv: String, definitionId: String): DetailReviewDocument = synchronized(this) {
    transaction {
        val snapshot = inventorySnapshot(person, inv)
        // first searches the Detail definitions of every kind and throws NoSuchElementException
        // when none has this id; reviewChoice uses the same lookup.
        val definition = snapshot.setup.kinds.values.flatMap { it.details }.first { it.id.value == definitionId }
        detailReview(
            person,
            inv,
            EditingDocumentCodec.retirementInput(
                definition,
                snapshot,
                Store.Companion::id,
            ),
        )
    }
}

fun Store.reviewChoice(person: String, inv: String, definitionId: String, choiceId: String, label: String?): DetailReviewDocument = synchronized(this) {
    transaction {
        val snapshot = inventorySnapshot(person, inv)
        val definition = snapshot.setup.kinds.values.flatMap { it.details }.first { it.id.value == definitionId }
        detailReview(person, inv, EditingDocumentCodec.choiceInput(definition, choiceId, label))
    }
}

private fun Store.detailReview(person: String, inv: String, input: DetailReviewInput): DetailReviewDocument {
    val checkpoint = replicaCheckpoint(person, inv)
    // A fresh action id is minted per review and later becomes the saved operation's id, which is
    // how saveDetailReview recognises a review that was already saved.
    val action = ReplicaOperationId(Store.id())
    val result = preview(
        checkpoint,
        previewIntent(person, inv, action.value, input.body.kind.operationKind, EditingDocumentCodec.body(input.body)),
    )
    check(result.status == ReconciliationStatus.Evaluated) { "Update Inventor before changing these Details." }
    val outcome = result.outcome(OperationId(action.value))
    if (outcome.status != ReconciliationOutcomeStatus.Effective) {
        error("Review this mapping: ${outcome.code}. No changes were saved.")
    }
    val before = inventorySnapshot(person, inv)
    val after = InventoryReader.read(result.evaluatedState())
    val beforeRows = Details.projectAll(before)
    val afterRows = Details.projectAll(after)
    val contexts = itemContexts(before)
    // Items are walked in sorted id order so the list is stable, and items with equal rows are
    // dropped: if only items b and d change, the list is [b, d]. afterRows.getValue throws if an
    // item present before is missing after.
    val affected = before.items.keys.sorted().mapNotNull { itemId ->
        val old = beforeRows.getValue(itemId)
        val new = afterRows.getValue(itemId)
        if (old == new) null else DetailAffectedDocument(itemId, contexts.getValue(itemId), old, new)
    }
    // The token hashes the checkpoint the preview ran on, tying the review to that exact state.
    return DetailReviewDocument(input.definition, action, input.body, checkpointToken(checkpoint.retainedEnvelope), affected)
}

fun Store.saveDetailReview(person: String, inv: String, review: DetailReviewDocument): InventorySnapshot = synchronized(this) {
    val snapshot = transaction {
        val current = replicaCheckpoint(person, inv)
        val operations = requireNotNull(current.operations)
        // Once the action is recorded, the checkpoint includes it and no longer hashes to the
        // reviewed token, so the token check is skipped; saveEffectiveIntent then evaluates
        // without appending it again.
        val alreadySaved = operations.any { it.id == review.actionId }
        if (!alreadySaved) {
            // Any other change to the checkpoint since the review changes its hash and forces a
            // new review.
            check(review.checkpointToken == checkpointToken(current.retainedEnvelope)) {
                "The Inventory changed. Review the consequences again."
            }
        }
        saveEffectiveIntent(person, inv, review.actionId.value, review.body.kind.operationKind, EditingDocumentCodec.body(review.body))
    }
    hit(Store.Boundary.Committed)
    snapshot
}

/**
 * Two lowercase hex digits per digest byte, so every token is 64 characters, and equal encodings
 * give equal tokens.
 */
fun checkpointToken(checkpoint: JsonObject): String =
    MessageDigest.getInstance("SHA-256")
        .digest(Store.encoded(checkpoint).toByteArray())
        .joinToString("") { byte -> "%02x".format(byte) }

// Path labels per item; identical paths get the item id appended to tell them apart.
private fun itemContexts(snapshot: InventorySnapshot): Map<String, String> {
    val paths = snapshot.items.keys.associateWith { snapshot.pathLabels(it).joinToString(" / ") }
    // Counts how many items share each joined path.
    val counts = paths.values.groupingBy { it }.eachCount()
    return paths.mapValues { (id, path) ->
        val duplicate = counts.getValue(path) > 1
        if (duplicate) "$path · $id" else path
    }
}
