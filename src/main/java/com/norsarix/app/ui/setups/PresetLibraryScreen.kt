package com.norsarix.app.ui.setups

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresetLibraryScreen(
    onBack: () -> Unit,
    viewModel: PresetLibraryViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val editingDraft = state.draft
    if (editingDraft != null) {
        // The draft's own location is appended so the editor can always offer it, even when it is
        // absent from the loaded locations; distinct() drops the copy when it is already listed.
        val destinations = state.locations + editingDraft.location
        PresetEditorContent(
            draft = editingDraft,
            locations = destinations.distinct(),
            busy = state.busy,
            error = state.error,
            onUpdate = viewModel::update,
            onSave = viewModel::save,
            onBack = viewModel::close,
        )
        // While a draft is open, only the editor is composed, so the BackHandler below is not
        // registered and back goes to close.
        return
    }

    // System back is ignored while an operation is running.
    val requestBack = {
        if (!state.busy) onBack()
    }
    BackHandler(onBack = requestBack)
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
            // Keys must be unique across the whole list. Combining storage and id keeps presets
            // with the same id in different storages apart.
            items(state.presets, key = { it.location.storage.wire + ":" + it.id }) { preset ->
                PresetRow(preset = preset, viewModel = viewModel, state = state)
            }
            // The "conflict:" prefix keeps conflict keys apart from preset keys that share an id.
            items(state.conflicts, key = { "conflict:" + it.id }) { conflict ->
                PresetConflictRow(conflict = conflict, viewModel = viewModel, state = state)
            }
        }
    }
}
