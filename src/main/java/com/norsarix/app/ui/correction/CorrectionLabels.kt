/*
 * Builds Compose labels for correction pickers. Each label stacks the item's label and a selected
 * marker over a small line showing its raw ID, and definitions also show their control type's
 * display name.
 */
package com.norsarix.app.ui.correction

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DetailDefinition

@Composable
internal fun CorrectionDefinitionLabel(
    definition: DetailDefinition,
    selected: Boolean,
) {
    Column {
        Text(definition.label + if (selected) " · Selected" else "")
        Text(definition.control.label)
        Text(
            "Detail ID: ${definition.id.value}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun CorrectionChoiceLabel(
    choice: ChoiceOption,
    selected: Boolean,
) {
    Column {
        // The retired marker goes before the selected marker, and only an explicit true adds it,
        // as in "Red (retired) · Selected".
        Text(
            choice.label +
                (if (choice.retired == true) " (retired)" else "") +
                (if (selected) " · Selected" else ""),
        )
        Text(
            "Choice ID: ${choice.id.value}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

private val DefinitionControl.label: String
    get() = when (this) {
        DefinitionControl.Text -> "Text"
        is DefinitionControl.Number -> "Number"
        DefinitionControl.Date -> "Date"
        DefinitionControl.Boolean -> "Yes/No"
        is DefinitionControl.Choice -> "Choice"
    }
