package com.norsarix.reconciliation

/**
 * Private constructor: instances can only be created inside this class.
 */
data class DetailDefinition private constructor(
    val id: DefinitionId,
    val label: String,
    val recommended: Boolean,
    val retired: Boolean,
    val control: DefinitionControl,
)
