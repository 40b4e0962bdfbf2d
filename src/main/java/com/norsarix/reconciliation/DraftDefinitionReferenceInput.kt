/*
 * Sorts each resolved definition reference into one of four kinds; only a standard reference
 * carries a definition id.
 */
package com.norsarix.reconciliation

/**
 * The kind of one resolved definition reference.
 */
sealed interface DraftDefinitionReferenceInput {
    data class Standard(val id: DefinitionId) : DraftDefinitionReferenceInput
    data object Unmatched : DraftDefinitionReferenceInput
    data object Extra : DraftDefinitionReferenceInput
    data object Malformed : DraftDefinitionReferenceInput
}
