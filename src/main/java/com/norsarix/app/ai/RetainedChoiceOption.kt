/*
 * One selectable option of a choice detail; retired is nullable, so it has three states.
 */
package com.norsarix.app.ai

data class RetainedChoiceOption(
    val id: String,
    val label: String,
    val retired: Boolean?,
)
