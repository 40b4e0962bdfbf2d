/*
 * Projects a DetailValue into display text, a control name, a retired-choice flag and a quantity
 * name; Unsupported values throw Invalid("detail_value") for both display text and control name.
 */
package com.norsarix.reconciliation

/**
 * Choices are resolved by id: a null option list throws input_shape and no match throws
 * choice_missing; Number("12", "kg") reads "12 kg".
 */
fun readableDetail(value: DetailValue, choices: List<ChoiceOption>?): String = when (value) {
    is DetailValue.Text -> value.text
    is DetailValue.Number -> value.decimal + (value.unit?.let { " $it" } ?: "")
    is DetailValue.Date -> value.date
    is DetailValue.Boolean -> if (value.value) "Yes" else "No"
    is DetailValue.Choice -> (choices ?: throw Invalid("input_shape"))
        .firstOrNull { it.id == value.choiceId }?.label ?: throw Invalid("choice_missing")
    is DetailValue.Unsupported -> throw Invalid("detail_value")
}

val DetailValue.controlName: String
    get() = when (this) {
        is DetailValue.Text -> "text"
        is DetailValue.Number -> "number"
        is DetailValue.Date -> "date"
        is DetailValue.Boolean -> "boolean"
        is DetailValue.Choice -> "choice"
        is DetailValue.Unsupported -> throw Invalid("detail_value")
    }

// True when the value selects a choice that is marked as retired.
fun retiredChoice(value: DetailValue?, choices: List<ChoiceOption>?): Boolean =
    value is DetailValue.Choice && choices.orEmpty().any { it.id == value.choiceId && it.retired == true }

/**
 * Without a definition, the value's unit decides; with one, a control that is not a number control
 * yields null.
 */
fun detailQuantity(value: DetailValue, definition: DetailDefinition?): String? = when {
    value !is DetailValue.Number -> null
    definition == null -> unitQuantity(value.unit)
    else -> (definition.control as? DefinitionControl.Number)?.quantity?.wireName
}
