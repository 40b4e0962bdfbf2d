/*
 * Holds a candidate definition with three boolean match and choice flags.
 */
package com.norsarix.reconciliation

data class CorrectionDefinitionCandidate(
    val definition: DetailDefinition,
    val sameIdentity: Boolean,
    val sameLabel: Boolean,
    val requiresChoice: Boolean,
)
