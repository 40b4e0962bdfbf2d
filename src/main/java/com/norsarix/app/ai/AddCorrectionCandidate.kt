/*
 * Pairs a correction definition with identity, label and choice-required flags.
 */
package com.norsarix.app.ai

data class AddCorrectionCandidate(
    val definition: AddCorrectionDefinition,
    val sameIdentity: Boolean,
    val sameLabel: Boolean,
    val requiresChoice: Boolean,
)
