/*
 * Tells apart a detail that comes from a definition from an extra one that has only a label.
 */
package com.norsarix.reconciliation

sealed interface DetailOrigin {
    data class Standard(val definitionId: DefinitionId) : DetailOrigin
    data class Extra(val label: String) : DetailOrigin
}
