package com.norsarix.app.identity

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shown when erasure cannot be opened. Back presses do nothing, so the user can only leave through
 * onRetry.
 */
@Composable
internal fun LocalClientErasureLaunchFailure(onRetry: () -> Unit) {
    // Swallow back presses so this screen cannot be dismissed.
    BackHandler {}
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Erasing this Client", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))
            // Keeps the Client unavailable rather than falling back to data that has not been
            // erased.
            Text("Erasure couldn't open. This Client stays unavailable until erasure finishes.")
            Spacer(Modifier.height(16.dp))
            // Retrying is left to the caller. This screen keeps no retry state of its own.
            Button(onClick = onRetry) { Text("Try again") }
        }
    }
}
