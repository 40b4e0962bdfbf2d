/*
 * Renders one row of the add-correction list as a column holding the row label, its original text,
 * a button to keep the row as extra detail and one group of controls per candidate definition. The
 * composable keeps no state of its own: each button builds a fresh AddCorrectionMapping and hands
 * it to onMapping, and the caller passes the current mapping back in to mark what is selected.
 */
package com.norsarix.app.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.AddCorrectionItem(
    row: AddCorrectionRow,
    id: String,
    mapping: AddCorrectionMapping,
    enabled: Boolean,
    onMapping: (AddCorrectionMapping) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(row.label, style = MaterialTheme.typography.titleMedium)
        // A blank original shows as "Empty Text" so the line never renders empty.
        Text("Original: ${row.display.ifEmpty { "Empty Text" }}")
        // Keeping as extra detail clears the definition, choice and conversion, and it reads as
        // selected whenever no definition is mapped.
        OutlinedButton(onClick = { onMapping(AddCorrectionMapping(id, null, null, null)) }, enabled = enabled, modifier = Modifier.testTag("addCorrection.extra:$id")) { Text(addCorrectionLabel("Keep as extra detail", mapping.definitionId == null)) }
        row.candidates.forEach { candidate ->
            val definition = candidate.definition
            val selected = mapping.definitionId == definition.id
            if (definition.control == AddCorrectionControl.Choice) {
                correctionDefinitionLabel(definition, selected)
                Text("Choose a value")
                // The choice already held by the source is null unless the source value is a
                // Choice.
                val retained = (row.source.value as? RetainedDetailValue.Choice)?.choiceId
                // Retired options are only offered when they hold the retained value
                definition.choices.filterNot { it.retired == true && it.id != retained }.forEach { choice ->
                    val selectedChoice = mapping.choiceId ?: retained
                    // Until a choice is picked, the retained one stands in, but only while this
                    // definition is mapped: with choiceId null and retained "a", choice "a" shows
                    // " · Selected".
                    OutlinedButton(onClick = { onMapping(AddCorrectionMapping(id, definition.id, choice.id, null)) }, enabled = enabled, modifier = Modifier.testTag("addCorrection.choice:$id:${definition.id}:${choice.id}")) { Text(addCorrectionLabel(choice.label, addCorrectionChoiceActive(selected, choice, selectedChoice))) }
                }
            } else {
                // Mapping to a definition resets choice and conversion to null.
                OutlinedButton(onClick = { onMapping(AddCorrectionMapping(id, definition.id, null, null)) }, enabled = enabled, modifier = Modifier.testTag("addCorrection.map:$id:${definition.id}")) { correctionDefinitionLabel(definition, selected) }
                if (selected && definition.control == AddCorrectionControl.Number) {
                    // The check throws IllegalStateException when a Number definition is offered
                    // for a non-Number source.
                    val source = checkNotNull(row.source.value as? RetainedDetailValue.Number) { "A Number correction must retain its Number source." }
                    // The copy keeps id and definitionId and replaces only the conversion.
                    AddCorrectionConversionEditor(AddCorrectionNumberValue(source.decimal, source.unit), definition.quantity, mapping.conversion, enabled) { conversion ->
                        onMapping(mapping.copy(conversion = conversion))
                    }
                }
            }
        }
        HorizontalDivider()
    }
}

/** A button label that marks the current choice, as the definition labels do. */
internal fun addCorrectionLabel(label: String, selected: Boolean): String =
    label + if (selected) " · Selected" else ""

/** A choice is the active one when its definition is mapped and it is the chosen value. */
internal fun addCorrectionChoiceActive(
    selected: Boolean,
    choice: RetainedChoiceOption,
    selectedChoice: String?,
): Boolean = selected && choice.id == selectedChoice
