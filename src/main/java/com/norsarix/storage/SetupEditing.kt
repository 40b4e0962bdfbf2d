/*
 * Runs Setup editing in two steps: reviewSetup previews a ConfigureSetup intent against the
 * current replica checkpoint, and saveSetupReview later stores the reviewed change. Both hold the
 * Store monitor and run inside transaction. The review document passes the action id, a checkpoint
 * token and the repair flag from the first step to the second.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.ReconciliationOutcomeStatus
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.SupportedOperationKind
import com.norsarix.reconciliation.toWire

fun Store.reviewSetup(
    person: String,
    inv: String,
    proposed: Setup,
): SetupReviewDocument = synchronized(this) {
    transaction {
        // The current setup is sent as expected_setup, so the preview is checked against the state
        // the user saw.
        val before = inventorySnapshot(person, inv).setup
        val body = Store.obj(
            "expected_setup" to before.toWire(),
            "setup" to proposed.toWire(),
        )
        val action = ReplicaOperationId(Store.id())
        val checkpoint = replicaCheckpoint(person, inv)
        val result = preview(
            checkpoint,
            previewIntent(person, inv, action.value, SupportedOperationKind.ConfigureSetup, body),
        )
        // Stops here when the preview could not be evaluated at all. Outcomes that are evaluated
        // but not effective are still returned, with requiresRepair set.
        if (result.status != ReconciliationStatus.Evaluated) {
            throw IllegalStateException(
                "These Setup definitions cannot be saved (${result.code}). " +
                    "Keep your changes and review the definitions.",
            )
        }
        val outcome = result.outcome(OperationId(action.value))
        SetupReviewDocument(
            actionId = action,
            checkpointToken = checkpointToken(checkpoint.retainedEnvelope),
            requiresRepair = outcome.status != ReconciliationOutcomeStatus.Effective,
            code = outcome.code,
            before = before,
            after = proposed,
        )
    }
}

fun Store.saveSetupReview(
    person: String,
    inv: String,
    review: SetupReviewDocument,
): InventorySnapshot = synchronized(this) {
    transaction {
        // Reviews that need repair are never saved.
        if (review.requiresRepair) {
            throw IllegalStateException("Review and resolve the affected Items before saving this Setup.")
        }
        val checkpoint = replicaCheckpoint(person, inv)
        val operations = requireNotNull(checkpoint.operations)
        val recorded = operations.any { it.id == review.actionId }
        // When the action id is already among the checkpoint's operations, the token check is
        // skipped. Otherwise the checkpoint must be unchanged since the review.
        if (!recorded && review.checkpointToken != checkpointToken(checkpoint.retainedEnvelope)) {
            throw IllegalStateException("The Inventory changed. Review the consequences again.")
        }
        saveEffectiveIntent(
            person,
            inv,
            review.actionId.value,
            SupportedOperationKind.ConfigureSetup,
            review.bodyEnvelope(),
        )
    }.also {
        // Runs after the transaction block has returned, while the Store monitor is still held.
        hit(Store.Boundary.Committed)
    }
}
