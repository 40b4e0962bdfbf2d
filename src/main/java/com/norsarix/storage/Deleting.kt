/*
 * Adds a two-step delete to Store. reviewDelete builds an impact from the current inventory
 * snapshot and wraps it in a DeleteReview. saveDeleteReview later submits that review as a
 * DeleteItem action inside a transaction and returns the resulting snapshot. Each call holds the
 * Store's monitor.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.DeleteRequest
import com.norsarix.reconciliation.DeleteReview
import com.norsarix.reconciliation.Deletion
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.ReconciliationOutcomeStatus
import com.norsarix.reconciliation.SupportedOperationKind

/**
 * The request's targetIds are copied from the impact, so saveDeleteReview can later check that the
 * request and the impact still agree.
 */
fun Store.reviewDelete(person: String, inv: String, itemId: String): DeleteReview = synchronized(this) {
    val impact = Deletion.review(inventorySnapshot(person, inv), itemId)
    DeleteReview(inv, Store.id(), DeleteRequest(itemId, impact.targetIds), impact)
}

fun Store.saveDeleteReview(person: String, inv: String, review: DeleteReview): InventorySnapshot = synchronized(this) {
    val snapshot = transaction {
        // A failed check throws IllegalStateException inside the transaction block, before the
        // action is drafted or submitted.
        check(review.inventoryId == inv) { "This confirmation belongs to another Inventory." }
        check(
            review.request.itemId == review.impact.itemId &&
                review.request.targetIds == review.impact.targetIds,
        ) { "Confirm the same Items that were reviewed." }
        val action = review.actionId
        val execution = submit(
            person,
            inv,
            draft(
                person,
                inv,
                action,
                SupportedOperationKind.DeleteItem,
                ItemActionRequestCodec.delete(review.request),
            ),
        )
        // Only a Terminal outcome for this action's id counts as recorded; any other status
        // throws.
        check(execution.outcome(OperationId(action)).status == ReconciliationOutcomeStatus.Terminal) {
            "The deletion could not be recorded. Keep this review and retry."
        }
        InventoryReader.read(execution.evaluatedState())
    }
    hit(Store.Boundary.Committed)
    snapshot
}
