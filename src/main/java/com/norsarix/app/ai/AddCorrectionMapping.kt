/*
 * Links a detail id to an optional definition, choice and conversion.
 */
package com.norsarix.app.ai

data class AddCorrectionMapping(
    val detailId: String,
    val definitionId: String?,
    val choiceId: String?,
    val conversion: AddCorrectionConversion?
)
