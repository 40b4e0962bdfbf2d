/*
 * An outcome counts as accepted only when its status is Effective or Terminal.
 */
package com.norsarix.reconciliation

data class ReconciliationOutcome(val status: ReconciliationOutcomeStatus, val code: String) {
    val accepted: Boolean
        get() = status == ReconciliationOutcomeStatus.Effective || status == ReconciliationOutcomeStatus.Terminal
}
