package com.norsarix.reconciliation

/**
 * An internal grouping of a definition, one of its choices and a label.
 */
internal data class RenameChoiceBody(
    val definitionId: DefinitionId,
    val choiceId: ChoiceId,
    val label: String,
)
