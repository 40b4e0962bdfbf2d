/*
 * Draws one preset as an outlined card with its name, its storage label and action buttons. Each
 * click handler is a small action object remembered per viewModel and preset, so recomposition
 * reuses it until either changes. Every button is disabled while state.busy is true. The cloud
 * copy button appears only for a local preset when state lists a cloud location.
 */
package com.norsarix.app.ui.setups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norsarix.app.data.repository.PersonalPreset
import com.norsarix.app.data.repository.PresetStorage

@Composable
fun PresetRow(
    preset: PersonalPreset,
    viewModel: PresetLibraryViewModel,
    state: PresetLibraryState,
) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(preset.name, style = MaterialTheme.typography.titleMedium)
            Text(preset.location.storage.label)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying on preset means a different preset shown by this card gets a new
                // EditPresetAction, not one still bound to the old preset.
                TextButton(
                    onClick = remember(viewModel, preset) { EditPresetAction(viewModel, preset) },
                    enabled = !state.busy,
                ) { Text("Im Editor öffnen") }
                TextButton(
                    onClick = remember(viewModel, preset) { DeletePresetAction(viewModel, preset) },
                    enabled = !state.busy,
                ) { Text("Löschen") }
            }
            // Copying to the cloud is only offered for local presets when a cloud location exists.
            if (preset.location.storage == PresetStorage.Local &&
                state.locations.any { it.storage == PresetStorage.Cloud }
            ) {
                // This remember sits inside the condition, so the action is created only while the
                // button is shown and is created again if the button reappears.
                TextButton(
                    onClick = remember(viewModel, preset) { CopyPresetToCloudAction(viewModel, preset) },
                    enabled = !state.busy,
                ) { Text("In die Cloud kopieren (als Kopie)") }
            }
        }
    }
}
