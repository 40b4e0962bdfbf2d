/*
 * Holds a finished reconciliation and maps execution outcomes to reported outcomes. Callers read
 * single operations through outcome and the resulting Inventory through evaluatedState.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Result of a reconciliation; the Inventory state is only available when the status is Evaluated. */
data class ReconciliationResult internal constructor(
    val status: ReconciliationStatus,
    val code: String,
    val state: JsonElement,
    val outcomes: Map<OperationId, ReconciliationOutcome>,
    val order: List<OperationId>,
    val decidedIds: List<OperationId>,
    val checkpoint: JsonElement,
    val deletedIds: List<ReconciledItemId>
) {
    /**
     * Throws IllegalArgumentException when outcomes has no entry for the id.
     */
    fun outcome(operationId: OperationId): ReconciliationOutcome = requireNotNull(
        outcomes[operationId]
    ) { "Reconciliation has no outcome for this Intent" }

    fun evaluatedState(): JsonObject {
        // Throws IllegalStateException unless the status is Evaluated, and also when an Evaluated
        // result holds a state that is not a JSON object.
        check(status == ReconciliationStatus.Evaluated && state.isJsonObject) {
            "Reconciliation did not produce an Inventory state"
        }
        return state.asJsonObject
    }
}

/**
 * CancelledAction and Deleted both map to Terminal and differ only in their code. An Ineffective
 * outcome keeps its own code unchanged.
 */
fun ExecutionOutcome.toResult(): ReconciliationOutcome = when (this) {
    ExecutionOutcome.Applied -> ReconciliationOutcome(ReconciliationOutcomeStatus.Effective, "applied")
    ExecutionOutcome.Withdrawn -> ReconciliationOutcome(ReconciliationOutcomeStatus.Cancelled, "withdrawn")
    ExecutionOutcome.CancelledAction -> ReconciliationOutcome(ReconciliationOutcomeStatus.Terminal, "cancelled_action")
    ExecutionOutcome.Deleted -> ReconciliationOutcome(ReconciliationOutcomeStatus.Terminal, "deleted")
    is ExecutionOutcome.Ineffective -> ReconciliationOutcome(ReconciliationOutcomeStatus.Ineffective, code)
}
