/*
 * Renders an item editor whose data all lives in an ItemEditorState owned by the view model.
 * ItemEditorScreen collects that state, wires the content's callbacks to the view model's update,
 * save and load, and leaves the screen once state.saved turns true. ItemEditorContent keeps only a
 * discard-dialog flag and the pending extra-detail inputs; every other edit builds a new draft
 * through the draft's own methods and passes it to onChange. While busy, inputs and back are
 * disabled, and a dirty draft asks for confirmation before leaving. DetailMenu is a generic
 * dropdown used for both the owner and the control choice.
 */
package com.norsarix.app.ui.editor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.R
import com.norsarix.app.session.session

/** Item editor page; navigates back once the item has been saved. */
@Composable
fun ItemEditorScreen(
    onBack: () -> Unit,
    viewModel: ItemEditorViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    // The effect restarts whenever saved changes, and it also runs on first composition, so a
    // state that is already saved on entry leaves the screen at once.
    LaunchedEffect(state.saved) {
        if (state.saved) onBack()
    }
    ItemEditorContent(
        state = state,
        onChange = viewModel::update,
        onSave = viewModel::save,
        onBack = onBack,
        onRetry = viewModel::load,
    )
}

/**
 * Draws only from the state and callbacks passed in, so it can be shown with any ItemEditorState
 * without a view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ItemEditorContent(
    state: ItemEditorState,
    onChange: (ItemEditorDraft) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit = {},
) {
    // Kept with rememberSaveable so an open discard dialog survives configuration changes.
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    // Ignored while busy; unsaved changes ask for confirmation first.
    val back: () -> Unit = {
        session.action("itemEditor.back")
        if (!state.busy) if (state.dirty) confirmDiscard = true else onBack()
    }
    // Routes the system back gesture through the same busy and dirty checks as the toolbar icon.
    BackHandler(onBack = back)
    if (confirmDiscard) {
        // Confirming clears the flag and calls onBack directly, skipping the dirty check;
        // dismissing by tapping outside behaves like Keep editing.
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton(onClick = { session.action("itemEditor.discard"); confirmDiscard = false; onBack() }) { Text(stringResource(R.string.discard_changes)) }
            },
            dismissButton = {
                TextButton(onClick = { session.action("itemEditor.keepEditing"); confirmDiscard = false }) { Text(stringResource(R.string.keep_editing)) }
            },
            title = { Text(stringResource(R.string.discard_changes_q)) },
            text = { Text(stringResource(R.string.editor_discard_body)) },
        )
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.edit_item)) },
                navigationIcon = { ItemEditorBackIcon(back, state.busy) },
                actions = { ItemEditorActions(state, onSave) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Retry appears only when there is no draft, meaning the load failed; an error shown
            // beside a loaded draft is left to the Save button.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("editor.error"))
                if (state.draft == null) TextButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
            }
            val draft = state.draft
            // The labelled return leaves only the Column lambda, so none of the fields below are
            // composed. A failed load that is no longer busy shows just the error and Retry.
            if (draft == null) {
                if (state.busy) CircularProgressIndicator()
                return@Column
            }
            OutlinedTextField(
                value = draft.name,
                onValueChange = { onChange(draft.rename(it)) },
                label = { Text(stringResource(R.string.field_name)) },
                modifier = Modifier.fillMaxWidth().testTag("editor.name"),
                enabled = !state.busy,
            )
            OutlinedTextField(
                value = draft.description,
                onValueChange = { onChange(draft.describe(it)) },
                label = { Text(stringResource(R.string.field_description_optional)) },
                modifier = Modifier.fillMaxWidth().testTag("editor.description"),
                enabled = !state.busy,
            )
            // single throws unless exactly one owner matches ownerId, so the draft must always
            // hold its ownerId once in owners.
            DetailMenu(
                label = "Owner",
                selected = draft.owners.single { it.id == draft.ownerId }.name,
                options = draft.owners.map { it.id to it.name },
                enabled = !state.busy,
                onSelect = { onChange(draft.selectOwner(it)) },
            )
            Text("Details · ${draft.kindLabel}", style = MaterialTheme.typography.titleLarge)
            Text("Standard Details are optional. Recommended Details are marked. Extras follow in your chosen order.")
            // key ties each row's composition state to its row key, so after a move an extra's
            // field state follows the row instead of staying at its old position.
            draft.rows.forEach { row ->
                key(row.key) {
                    val rowKey = row.key
                    // The update lambda ignores the current row and returns the changed one, so
                    // updateRow swaps in the new row for that key.
                    DetailField(row, enabled = !state.busy) { changed -> onChange(draft.updateRow(rowKey) { changed }) }
                    if (rowKey is ItemEditorRowKey.Extra) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // The offset is -1 for up and 1 for down; what happens at either end
                            // of the extras is up to moveExtra.
                            TextButton(onClick = { onChange(draft.moveExtra(rowKey, -1)) }, enabled = !state.busy) { Text(stringResource(R.string.move_up)) }
                            TextButton(onClick = { onChange(draft.moveExtra(rowKey, 1)) }, enabled = !state.busy) { Text(stringResource(R.string.move_down)) }
                            TextButton(onClick = { onChange(draft.removeExtra(rowKey)) }, enabled = !state.busy) { Text(stringResource(R.string.remove_extra_detail)) }
                        }
                    }
                    HorizontalDivider()
                }
            }
            // These inputs belong to this composable and reach the draft only when Add is pressed.
            // They are composed only after a draft exists, because of the early return above.
            var extraLabel by rememberSaveable { mutableStateOf("") }
            var extraControl by rememberSaveable { mutableStateOf(DetailControl.Text) }
            OutlinedTextField(
                value = extraLabel, onValueChange = { extraLabel = it }, label = { Text(stringResource(R.string.extra_detail_label)) },
                modifier = Modifier.fillMaxWidth(), enabled = !state.busy,
            )
            DetailMenu(
                "Control",
                extraControl.label,
                DetailControl.entries.map { it to it.label },
                enabled = !state.busy,
            ) { extraControl = it }
            // Only the label is reset after adding, so the next extra starts with the control
            // chosen last. The label is passed as typed, untrimmed, and a blank label keeps the
            // button disabled.
            OutlinedButton(onClick = {
                onChange(draft.addExtra(extraLabel, extraControl))
                extraLabel = ""
            }, enabled = !state.busy && extraLabel.isNotBlank()) {
                Text(stringResource(R.string.add_extra_detail))
            }
        }
    }
}

@Composable
internal fun <T> DetailMenu(
    label: String,
    selected: String,
    options: List<Pair<T, String>>,
    enabled: Boolean = true,
    onSelect: (T) -> Unit,
) {
    // Plain remember, so an open menu closes after the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, enabled = enabled) { Text("$label: $selected") }
        // The menu does not track the selection itself. The button shows the caller's selected
        // text, and choosing an item closes the menu before passing that item's id to onSelect.
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { (id, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { expanded = false; onSelect(id) },
                )
            }
        }
    }
}

@Composable
private fun ItemEditorBackIcon(onBack: () -> Unit, busy: Boolean) {
    // Disabled while busy, which matches the busy check inside back.
    IconButton(onClick = onBack, enabled = !busy, modifier = Modifier.testTag("editor.back")) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}

// Save is offered once a draft is loaded; a failed save keeps the draft, so Save retries it.
@Composable
private fun ItemEditorActions(state: ItemEditorState, onSave: () -> Unit) {
    // The spinner sits beside Save instead of replacing it, so the action row keeps the same
    // layout while busy.
    if (state.busy) CircularProgressIndicator(Modifier.size(24.dp))
    // Save also needs a loaded draft, so after a failed load only Retry can recover.
    TextButton(onClick = onSave, enabled = !state.busy && state.draft != null, modifier = Modifier.testTag("editor.save")) {
        Text("Save")
    }
}
