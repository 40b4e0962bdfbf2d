package com.norsarix.reconciliation

/** Body of a `retire-choice` operation. */
internal data class RetireChoiceBody(
    val definitionId: DefinitionId,
    val choiceId: ChoiceId,
)
