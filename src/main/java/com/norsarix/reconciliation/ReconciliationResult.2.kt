package com.norsarix.reconciliation

/**
 * Cancelled actions and deletions share Terminal status and differ only by code; Ineffective keeps
 * its own code.
 */
fun ExecutionOutcome.toResult(): ReconciliationOutcome = when (this) {
    ExecutionOutcome.Applied -> ReconciliationOutcome(ReconciliationOutcomeStatus.Effective, "applied")
    ExecutionOutcome.Withdrawn -> ReconciliationOutcome(ReconciliationOutcomeStatus.Cancelled, "withdrawn")
    ExecutionOutcome.CancelledAction -> ReconciliationOutcome(ReconciliationOutcomeStatus.Terminal, "cancelled_action")
    ExecutionOutcome.Deleted -> ReconciliationOutcome(ReconciliationOutcomeStatus.Terminal, "deleted")
    is ExecutionOutcome.Ineffective -> ReconciliationOutcome(ReconciliationOutcomeStatus.Ineffective, code)
}
