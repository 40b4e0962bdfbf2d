/*
 * Joins a detail definition to its control, label, choices and nullable unit.
 */
package com.norsarix.reconciliation

data class DraftDetailDefinition(
    val definition: DetailDefinition,
    val control: DraftDetailControl,
    val label: RetainedDraftField,
    val choices: DraftChoices,
    val initialUnit: String?,
)
