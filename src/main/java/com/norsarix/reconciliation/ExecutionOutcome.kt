/*
 * Closed set of execution outcomes; each one reports whether it satisfies a requirement.
 */
package com.norsarix.reconciliation

sealed interface ExecutionOutcome {
    data object CancelledAction : ExecutionOutcome
    data object Applied : ExecutionOutcome
    data object Deleted : ExecutionOutcome
    data object Withdrawn : ExecutionOutcome
    data class Ineffective(val code: String) : ExecutionOutcome

    /**
     * Withdrawn and every Ineffective code give false; the exhaustive when makes any new outcome
     * pick a side.
     */
    val satisfiesRequirement: Boolean
        get() = when (this) {
            CancelledAction, Applied, Deleted -> true
            Withdrawn, is Ineffective -> false
        }
}
