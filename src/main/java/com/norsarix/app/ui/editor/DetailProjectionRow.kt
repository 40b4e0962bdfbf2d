/*
 * Holds one editor row for a detail, with its control, choices, value and display text, and
 * decides how choices are labelled and which rows are compatible.
 */
package com.norsarix.app.ui.editor

import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.reconciliation.ChoiceOption

data class DetailProjectionRow(
    val detailId: String?,
    val definitionId: String?,
    val label: String,
    val control: DetailControl,
    val recommended: Boolean,
    val quantity: String?,
    val choices: List<ChoiceOption>,
    val value: RetainedDetailValue?,
    val display: String,
    val retiredChoice: Boolean,
    val initialUnit: DetailInitialUnit
) {
    /**
     * A row with no definition id counts as extra.
     */
    val isExtra: Boolean
        get() = definitionId == null

    /** Appends the choice id when the label is shared by several choices, and marks retired choices. */
    fun choiceLabel(choice: ChoiceOption): String {
        // Example: with choices labelled Red, Red and Blue, each Red gets " · <id>" and Blue stays
        // plain; a retired value of null counts as not retired.
        val duplicate = choices.count { it.label == choice.label } > 1
        return choice.label +
            (if (duplicate) " · ${choice.id.value}" else "") +
            (if (choice.retired == true) " (retired)" else "")
    }

    /**
     * Rows match only when their controls are equal. Number rows also need equal quantities, so a
     * null quantity matches only another null.
     */
    fun accepts(source: DetailProjectionRow): Boolean =
        control == source.control && (
            source.control != DetailControl.Number ||
                quantity == source.quantity
            )
}
