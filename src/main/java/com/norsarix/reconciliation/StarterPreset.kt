/*
 * Pairs a preset id string with its ordered list of starter kinds.
 */
package com.norsarix.reconciliation

data class StarterPreset(
    val id: String,
    val kinds: List<StarterKind>,
)
