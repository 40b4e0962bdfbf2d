/*
 * Shows a full-screen editor for a new Item. The draft comes from the Add with AI state, and every
 * edit goes back to the workflow as a transform function. The first overload reads the draft and
 * status from AiAddState and binds every callback to the draft's itemId. The second overload draws
 * the screen from plain values alone. The label and control for a new extra detail are kept in
 * local saveable state until they are added to the draft.
 */
package com.norsarix.app.ai

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.ui.editor.DetailControl
import com.norsarix.app.ui.editor.DetailField
import com.norsarix.app.ui.editor.DetailMenu
import com.norsarix.app.ui.editor.ItemEditorDraft
import com.norsarix.app.ui.editor.ItemEditorRowKey

/**
 * Full Item editor inside the Add with AI workflow, with a way back to the
 * suggestions.
 */
@Composable
fun AddItemEditor(state: AiAddState, workflow: AiAddWorkflow) {
    // checkNotNull throws IllegalStateException when no editor is open, so this overload must only
    // be composed while state.editor is set.
    val draft = checkNotNull(state.editor)
    // Each callback captures draft.itemId, so the workflow always knows which Item's editor a
    // change, close or retry belongs to.
    AddItemEditor(
        draft = draft,
        busy = state.busy,
        pendingWrites = state.pendingWrites,
        error = state.error,
        backLabel = "Back to suggestions",
        onChange = { workflow.changeEditor(draft.itemId, it) },
        onClose = { workflow.closeEditor(draft.itemId) },
        onRetry = { workflow.retryEditor(draft.itemId) },
    )
}

/**
 * onChange takes a function from draft to draft rather than a finished draft, so the workflow
 * decides which current draft each edit is applied to.
 */
@Composable
fun AddItemEditor(
    draft: ItemEditorDraft,
    busy: Boolean,
    pendingWrites: Int,
    error: String?,
    backLabel: String,
    onChange: ((ItemEditorDraft) -> ItemEditorDraft) -> Unit,
    onClose: () -> Unit,
    onRetry: () -> Unit,
) {
    // The system back gesture calls onClose with no busy or pendingWrites check, unlike the back
    // button below.
    BackHandler { onClose() }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Review new Item", style = MaterialTheme.typography.titleLarge)
            // The back button is enabled only when nothing is busy and pendingWrites is zero. For
            // example, one pending write keeps it disabled.
            TextButton(
                onClick = onClose,
                modifier = Modifier.testTag("addEditor.back"),
                enabled = !busy && pendingWrites == 0,
            ) { Text(backLabel) }
        }
        // weight(1f) gives this scrolling column all the height left below the header row.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The retry button has no enabled flag, so it stays clickable even while busy.
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text("Retry save") }
            }
            OutlinedTextField(
                value = draft.name,
                onValueChange = { value -> onChange { it.rename(value) } },
                modifier = Modifier.fillMaxWidth().testTag("addEditor.name"),
                enabled = !busy,
                label = { Text("Name") },
            )
            OutlinedTextField(
                value = draft.description,
                onValueChange = { value -> onChange { it.describe(value) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Description") },
            )
            // single throws unless exactly one owner has the id draft.ownerId, so the draft must
            // keep ownerId matching one entry in owners.
            DetailMenu(
                "Owner",
                draft.owners.single { it.id == draft.ownerId }.name,
                draft.owners.map { it.id to it.name },
                !busy,
            ) { ownerId -> onChange { current -> current.selectOwner(ownerId) } }
            Text("Details · ${draft.kindLabel}", style = MaterialTheme.typography.titleLarge)
            draft.rows.forEach { row ->
                key(row.key) {
                    // updateRow looks up the row by its key and replaces it with the changed row
                    // from the field.
                    DetailField(row, !busy) { changed ->
                        onChange { current -> current.updateRow(row.key) { changed } }
                    }
                    (row.key as? ItemEditorRowKey.Extra)?.let { extra ->
                        TextButton(
                            onClick = { onChange { current -> current.removeExtra(extra) } },
                            enabled = !busy,
                        ) { Text("Remove field") }
                    }
                    HorizontalDivider()
                }
            }
            // rememberSaveable keeps the label being typed across configuration changes. It is not
            // part of the draft until it is added.
            var newLabel by rememberSaveable { mutableStateOf("") }
            // The control chooser starts at DetailControl.Text and is not reset after an add, so
            // the next detail reuses the last choice.
            var newControl by rememberSaveable { mutableStateOf(DetailControl.Text) }
            OutlinedTextField(
                value = newLabel,
                onValueChange = { newLabel = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Detail name") },
            )
            DetailMenu(
                "Control",
                newControl.label,
                DetailControl.entries.map { it to it.label },
                !busy,
            ) { newControl = it }
            // The button stays disabled while the label is blank. A label of only spaces counts as
            // blank.
            OutlinedButton(
                onClick = {
                    // Capture the current choice before the label is cleared.
                    val chosenLabel = newLabel
                    val chosenControl = newControl
                    onChange { current -> current.addExtra(chosenLabel, chosenControl) }
                    newLabel = ""
                },
                enabled = !busy && newLabel.isNotBlank(),
            ) { Text("Add another detail") }
        }
    }
}
