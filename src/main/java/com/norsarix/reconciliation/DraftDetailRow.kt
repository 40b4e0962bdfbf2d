/*
 * Holds one detail row with plain fields, unlike the Result-wrapped entry; the id, definitionId,
 * quantity and value may be null.
 */
package com.norsarix.reconciliation

data class DraftDetailRow(
    val id: RetainedDraftField?,
    val definitionId: DefinitionId?,
    val label: RetainedDraftField,
    val control: DraftDetailControl,
    val recommended: Boolean,
    val quantity: String?,
    val choices: DraftChoices,
    val value: RetainedDraftField?,
    val display: String,
    val retiredChoice: Boolean,
    val initialUnit: Patch<String?>
)
