package com.norsarix.reconciliation

/**
 * Each field is a separate Result, so one failing field leaves the others readable.
 */
data class DraftDetailEntry(
    val origin: Result<DraftDetailOrigin>,
    val id: Result<ReconciliationDetailFieldId>,
    val label: Result<ProjectText>,
    val value: Result<ProjectText?>,
    val choices: Result<DraftChoices>
)
