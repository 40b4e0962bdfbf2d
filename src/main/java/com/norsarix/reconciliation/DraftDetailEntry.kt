/*
 * Holds one detail entry whose five parts each succeed or fail independently.
 */
package com.norsarix.reconciliation

data class DraftDetailEntry(
    val origin: Result<DraftDetailOrigin>,
    val id: Result<RetainedDraftField>,
    val label: Result<RetainedDraftField>,
    val value: Result<DraftDetailValue?>,
    val choices: Result<DraftChoices>
)
