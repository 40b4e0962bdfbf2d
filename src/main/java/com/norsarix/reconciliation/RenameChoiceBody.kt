package com.norsarix.reconciliation

/**
 * A private grouping of a definition, one of its choices and a label.
 */
private data class RenameChoiceBody(
    val definitionId: DefinitionId,
    val choiceId: ChoiceId,
    val label: String,
)
