/*
 * Renders a prompt for each conflict and one button for each candidate value; a tap passes the
 * conflict's label and the chosen detail's id to onChoose, and enabled gates every button.
 */
package com.norsarix.app.ai

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun AiFactChoices(
    conflicts: List<AiFactConflict>,
    enabled: Boolean,
    onChoose: (field: String, detailId: String) -> Unit,
) {
    for (conflict in conflicts) {
        val field = conflict.label
        Text("Choose a value for $field")
        for (choice in conflict.choices) {
            OutlinedButton(onClick = { onChoose(field, choice.detail.id) }, enabled = enabled) {
                Text("$field: ${choice.display}")
            }
        }
    }
}
