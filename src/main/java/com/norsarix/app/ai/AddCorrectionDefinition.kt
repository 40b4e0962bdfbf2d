/*
 * Immutable record of one definition: id, label, two flags, control, optional quantity and
 * choices.
 */
package com.norsarix.app.ai

data class AddCorrectionDefinition(
    val id: String,
    val label: String,
    val recommended: Boolean,
    val retired: Boolean,
    val control: AddCorrectionControl,
    val quantity: String?,
    val choices: List<RetainedChoiceOption>
)
