/*
 * Renders the editor for one preset draft without holding the draft itself: each edit is sent to
 * the caller as a copied PresetDraft through onChange, and saving and closing go out through
 * onSave and onClose. Both ways of closing, system back and the top-bar close icon, go through one
 * close request. That request asks for confirmation when a save was attempted or the draft differs
 * from its state when editing began. Whether draft.previous is null and whether draft.deleting is
 * set decide the title, the button labels and which fields appear. While busy, the close request
 * does nothing and the inputs and buttons are disabled.
 */
package com.norsarix.app.ui.setups

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.repository.PresetDraft
import com.norsarix.app.data.repository.PresetLocation
import com.norsarix.app.session.getSession

/**
 * The screen shows a new value only after the caller passes the updated draft back in, because
 * every field hands a copy to onChange instead of storing it here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PresetEditorContent(
    draft: PresetDraft,
    locations: List<PresetLocation>,
    busy: Boolean,
    error: String?,
    onChange: (PresetDraft) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
) {
    // Change key captured when editing began, used to detect unsaved edits.
    val initialKey = rememberSaveable(draft.actionId) { draft.changeKey() }
    // Keyed on draft.actionId like initialKey, so both are rebuilt when a different action id
    // arrives. rememberSaveable keeps the open dialog across configuration changes.
    var confirmDiscard by rememberSaveable(draft.actionId) { mutableStateOf(false) }
    // The back action is logged before busy is checked, so a press during a save is recorded but
    // ignored. If no save was attempted and changeKey() still equals initialKey, onClose runs with
    // no dialog.
    val requestClose = {
        getSession().action("presetEditor.back")
        if (!busy) {
            if (draft.attempted || draft.changeKey() != initialKey) confirmDiscard = true
            else onClose()
        }
    }
    // System back uses the same request as the close icon, so the discard check guards both exits.
    BackHandler(onBack = requestClose)

    // The wording has two variants: a pending-save warning when draft.attempted is set, and a
    // plain discard prompt otherwise.
    if (confirmDiscard) {
        // Tapping outside and "Keep editing" both log keepEditing and only clear the flag. The
        // confirm button logs closePending or discard, then calls onClose.
        AlertDialog(
            onDismissRequest = {
                getSession().action("presetEditor.keepEditing")
                confirmDiscard = false
            },
            title = { Text(if (draft.attempted) "Close before checking this save?" else "Discard changes?") },
            text = {
                Text(
                    if (draft.attempted) {
                        "Retry to check the result of this save. Closing discards the editor's draft; any save already recorded in your library remains."
                    } else {
                        "Your library and assigned Inventories keep their saved definitions and rules."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        getSession().action(if (draft.attempted) "presetEditor.closePending" else "presetEditor.discard")
                        onClose()
                    },
                ) { Text(if (draft.attempted) "Close" else "Discard") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        getSession().action("presetEditor.keepEditing")
                        confirmDiscard = false
                    },
                ) { Text("Keep editing") }
            },
        )
    }

    // draft.previous is checked before deleting, so a draft with no previous shows "New preset"
    // even when deleting is set.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (draft.previous == null) "New preset"
                        else if (draft.deleting) "Delete preset" else "Edit preset",
                    )
                },
                navigationIcon = {
                    IconButton(onClick = requestClose, enabled = !busy) {
                        Icon(Icons.Default.Close, contentDescription = "Back")
                    }
                },
                actions = {
                    if (draft.attempted) {
                        // This retry button calls onSave without logging presetEditor.save. It
                        // shares the preset.save tag with the normal button, so tests find the
                        // save button in either state.
                        TextButton(
                            onClick = onSave,
                            enabled = !busy,
                            modifier = Modifier.testTag("preset.save"),
                        ) { Text("Retry save") }
                    } else {
                        TextButton(
                            onClick = {
                                getSession().action("presetEditor.save")
                                onSave()
                            },
                            enabled = !busy,
                            modifier = Modifier.testTag("preset.save"),
                        ) { Text(if (draft.deleting) "Delete" else "Save", fontWeight = FontWeight.Bold) }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("preset.fields")
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A non-null error appears first, above the notice and all fields.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (draft.attempted) {
                Text("This save keeps its original changes until the result is recovered. Retry save to check its result.")
            }
            // The name is locked during a pending save or a deletion, so the attempted save keeps
            // its original values.
            OutlinedTextField(
                value = draft.name,
                onValueChange = { onChange(draft.copy(name = it)) },
                modifier = Modifier.fillMaxWidth().testTag("preset.name"),
                enabled = !busy && !draft.attempted && !draft.deleting,
                label = { Text("Preset name") },
            )
            // A location can only be chosen for a new, non-deleting preset. A chip is selected
            // when its location equals draft.location, and an empty list shows the label with no
            // chips.
            if (draft.previous == null && !draft.deleting) {
                Text("Save to")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    locations.forEach { location ->
                        FilterChip(
                            selected = location == draft.location,
                            onClick = { onChange(draft.copy(location = location)) },
                            enabled = !busy && !draft.attempted,
                            label = { Text(location.storage.label) },
                        )
                    }
                }
            } else {
                // Existing presets and deletions show the stored location's label as read-only
                // text.
                Text(draft.location.storage.label)
            }
            Text(
                if (draft.deleting) {
                    "Delete this preset from your library? Inventories created from it keep their own Setups and Items."
                } else {
                    "This preset contains definitions and rules only. Inventories receive independent copies when you use it."
                },
            )
            if (!draft.deleting) {
                // Setup fields are hidden when deleting. Each setup change is wrapped into a draft
                // copy before it reaches onChange.
                SetupFields(draft.setup, !busy && !draft.attempted) { onChange(draft.copy(setup = it)) }
            }
        }
    }
}
