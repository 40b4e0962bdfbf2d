/*
 * Groups the resolved definition references recorded under one kind id.
 */
package com.norsarix.reconciliation

data class DraftDefinitionReferencesInput(
    val kindId: KindId,
    val references: List<DraftDefinitionReferenceInput>,
)
