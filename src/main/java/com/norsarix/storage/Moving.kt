package com.norsarix.storage

import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.Locations
import com.norsarix.reconciliation.MoveReview
import com.norsarix.reconciliation.MoveRequest
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.ReconciliationOutcomeStatus
import com.norsarix.reconciliation.ReconciliationStatus
import com.norsarix.reconciliation.SupportedOperationKind

/**
 * Previews a move without saving it; the returned review carries the checkpoint token that
 * saveMoveReview later compares.
 */
internal fun Store.reviewMove(
    person: String,
    inv: String,
    itemIds: List<String>,
    destinationId: String,
): MoveReview = synchronized(this) {
    transaction {
        val options = Locations.moves(inventorySnapshot(person, inv), itemIds)
        val destination = options.destinations.firstOrNull { it.id == destinationId }
            ?: error("This location cannot hold the complete selection. Choose another location or change the selection.")
        // Built from the item ids that Locations.moves returned, not the raw itemIds argument.
        val request = MoveRequest(options.itemIds, destinationId)
        val preparedAction = Store.id()
        val checkpoint = replicaCheckpoint(person, inv)
        val result = preview(
            checkpoint,
            previewIntent(
                person,
                inv,
                preparedAction,
                SupportedOperationKind.MoveItems,
                ItemActionRequestCodec.move(request),
            ),
        )
        // Both the whole preview and this action's own outcome must succeed; an evaluated preview
        // whose move is not effective still fails.
        if (
            result.status != ReconciliationStatus.Evaluated ||
            result.outcome(OperationId(preparedAction)).status !=
                ReconciliationOutcomeStatus.Effective
        ) {
            error("The selection cannot move together. Review the current locations again.")
        }
        MoveReview(
            actionId = preparedAction,
            request = request,
            checkpointToken = checkpointToken(checkpoint.retainedEnvelope),
            items = options.items,
            source = options.source,
            descendantCount = options.descendantCount,
            destination = destination,
        )
    }
}

internal fun Store.saveMoveReview(
    person: String,
    inv: String,
    review: MoveReview,
): InventorySnapshot =
    synchronized(this) {
        transaction {
            val checkpoint = replicaCheckpoint(person, inv)
            // requireNotNull throws if the checkpoint has no operations list.
            val recorded = requireNotNull(checkpoint.operations).any { it.id == ReplicaOperationId(review.actionId) }
            // An action that is already recorded skips the staleness check.
            if (!recorded && review.checkpointToken != checkpointToken(checkpoint.retainedEnvelope)) {
                // Any change to the retained envelope since the review invalidates it.
                throw StaleMoveReview()
            }
            // The Committed boundary is hit only after the transaction block returns.
            saveEffectiveIntent(
                person,
                inv,
                review.actionId,
                SupportedOperationKind.MoveItems,
                ItemActionRequestCodec.move(review.request),
            )
        }.also { hit(Store.Boundary.Committed) }
    }
