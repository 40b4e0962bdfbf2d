/*
 * Shared editor helpers: they map a retained value to its matching control, relabel a choice
 * option, and describe an offered Owner.
 */
package com.norsarix.app.ui.editor

import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.ChoiceOption

internal fun RetainedDetailValue.control() = when (this) {
    is RetainedDetailValue.Text -> DetailControl.Text
    is RetainedDetailValue.Number -> DetailControl.Number
    is RetainedDetailValue.Date -> DetailControl.Date
    is RetainedDetailValue.BooleanValue -> DetailControl.BooleanValue
    is RetainedDetailValue.Choice -> DetailControl.Choice
}

/**
 * The pattern must match the whole string, so only exactly 32 lowercase hex characters pass.
 */
internal fun String.isEntityId() = matches(Regex("[0-9a-f]{32}"))

fun ChoiceOption.withLabel(label: String) = ChoiceOption(ChoiceId(id.value), label, retired)

/** An Owner the editor offers, by id and shown name. */
data class ItemEditorOwner(val id: String, val name: String)
