/*
 * Classifies a detail's origin: a standard definition id, unmatched, or extra.
 */
package com.norsarix.reconciliation

sealed interface DraftDetailOrigin {
    data class Standard(val id: DefinitionId) : DraftDetailOrigin
    data object Unmatched : DraftDetailOrigin
    data object Extra : DraftDetailOrigin
}
