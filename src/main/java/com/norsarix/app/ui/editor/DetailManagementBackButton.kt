/*
 * Shows a back arrow button that runs the given callback and is disabled while the state reports
 * busy.
 */
package com.norsarix.app.ui.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
private fun DetailManagementBackButton(
    back: () -> Unit,
    state: State<DetailManagementState>,
) {
    // Reading state.value during composition makes the button re-enable or disable when busy
    // changes.
    IconButton(
        onClick = back,
        enabled = !state.value.busy,
    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}
