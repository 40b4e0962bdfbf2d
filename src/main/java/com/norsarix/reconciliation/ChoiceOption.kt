/*
 * Holds a typed choice; a null retired flag means it is not set.
 */
package com.norsarix.reconciliation

data class ChoiceOption(
    val id: ChoiceId,
    val label: String,
    val retired: Boolean?,
)
