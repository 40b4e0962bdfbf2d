package com.norsarix.reconciliation

/**
 * Retained is the only field outside Result, so it is present even when the others fail.
 */
data class DraftDetailValue(
    val control: Result<DraftDetailControl>,
    val display: Result<Patch<String?>>,
    val choiceToken: Result<Patch<String?>>,
    val extraQuantity: Result<Patch<String?>>,
    val retained: RetainedDraftField
)
