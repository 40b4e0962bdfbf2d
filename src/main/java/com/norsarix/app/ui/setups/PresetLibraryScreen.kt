/*
 * Renders the preset library from the view model's state, and shows the preset editor in its place
 * whenever the state holds a draft. Without a draft it shows a scaffold containing a header, one
 * row per preset and one card per conflict. The state is collected once at the top and passed down
 * to every child. Every user action is forwarded to PresetLibraryViewModel. The busy flag disables
 * the actions and back navigation while an operation runs.
 */
package com.norsarix.app.ui.setups

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.data.repository.PresetConflict

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresetLibraryScreen(
    onBack: () -> Unit,
    viewModel: PresetLibraryViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val editingDraft = state.draft
    if (editingDraft != null) {
        // The draft's own location is appended so the editor always offers it, even when it is
        // absent from state.locations; distinct then drops the duplicate when it is present, e.g.
        // [A, B] plus B gives [A, B, B] and then [A, B].
        val destinations = state.locations + editingDraft.location
        PresetEditorContent(
            draft = editingDraft,
            locations = destinations.distinct(),
            busy = state.busy,
            error = state.error,
            onChange = viewModel::update,
            onSave = viewModel::save,
            onClose = viewModel::close,
        )
        // Returning here skips the library scaffold and its BackHandler, so the library's back
        // handling is not registered while a draft is open.
        return
    }

    // System back is ignored while an operation is running.
    val requestBack = {
        if (!state.busy) onBack()
    }
    // The handler stays enabled while busy, so a system back press during an operation is consumed
    // and does nothing, rather than passed on.
    BackHandler(onBack = requestBack)
    // The toolbar back button is disabled while busy, while the system back press is swallowed
    // instead.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Preset library") },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !state.busy) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { PresetLibraryHeader(viewModel = viewModel, state = state) }
            // The storage wire value is combined with the id so that equal ids in different
            // storages still get distinct lazy-list keys.
            items(state.presets, key = { it.location.storage.wire + ":" + it.id }) { preset ->
                PresetRow(preset = preset, viewModel = viewModel, state = state)
            }
            // The prefix keeps conflict keys apart from preset keys that share the same id.
            items(state.conflicts, key = { "conflict:" + it.id }) { conflict ->
                PresetConflictRow(conflict = conflict, viewModel = viewModel, state = state)
            }
        }
    }
}

// The Inventory the library was opened from, the sync state and the library-wide actions.
@Composable
private fun PresetLibraryHeader(viewModel: PresetLibraryViewModel, state: PresetLibraryState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The progress bar appears only while busy and sits above the error and sync lines.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.report?.let { Text("Sync: ${it.phase} · ${it.pending} pending · ${it.conflicts} to review") }
        // The new-from-inventory action is offered only when an inventory name is known.
        state.inventoryName?.let { name ->
            OutlinedButton(onClick = viewModel::newFromInventory, enabled = !state.busy) { Text("New preset from $name") }
        }
        TextButton(onClick = viewModel::synchronize, enabled = !state.busy) { Text("Synchronize") }
        // The empty message is hidden while busy so it does not show during a running load or
        // sync.
        if (state.presets.isEmpty() && !state.busy) Text("No presets yet.")
    }
}

/**
 * One card per conflict, with actions to copy the proposal as a new preset or to dismiss it.
 */
@Composable
private fun PresetConflictRow(conflict: PresetConflict, viewModel: PresetLibraryViewModel, state: PresetLibraryState) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("A saved preset change needs review", style = MaterialTheme.typography.titleMedium)
            Text("${conflict.location.storage.label} · ${conflict.id}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying remember on the view model and conflict reuses one action object across
                // recompositions and builds a new one when the conflict changes.
                TextButton(onClick = remember(viewModel, conflict) { CopyProposalAction(viewModel, conflict) }, enabled = !state.busy) {
                    Text("Copy as new preset")
                }
                TextButton(onClick = remember(viewModel, conflict) { DismissConflictAction(viewModel, conflict) }, enabled = !state.busy) {
                    Text("Dismiss")
                }
            }
        }
    }
}
