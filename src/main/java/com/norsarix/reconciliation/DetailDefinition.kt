package com.norsarix.reconciliation

/**
 * Internal constructor: instances are built only inside this module.
 */
data class DetailDefinition internal constructor(
    val id: DefinitionId,
    val label: String,
    val recommended: Boolean,
    val retired: Boolean,
    val control: DefinitionControl,
)
