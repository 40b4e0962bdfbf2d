/*
 * Holds a detail id together with an optional definition, choice and conversion.
 */
package com.norsarix.reconciliation

data class DetailMapping(
    val detailId: DetailId,
    val definitionId: DefinitionId?,
    val choiceId: ChoiceId?,
    val conversion: DetailConversion?,
)
