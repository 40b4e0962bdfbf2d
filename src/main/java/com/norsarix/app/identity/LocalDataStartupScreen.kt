/*
 * Shows a full-screen startup message when local data fails to open or reset. The title, body text
 * and whether a Retry button appears depend on the failure's subtype and, for resets, on its
 * state. The screen only calls onRetry from its buttons.
 */
package com.norsarix.app.identity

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

@Composable
internal fun LocalDataStartupScreen(failure: LocalDataStartupException, onRetry: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This when has no else branch, so every subtype of LocalDataStartupException must be
            // handled here or the code will not compile.
            Text(
                when (failure) {
                    is LocalDataOpenException -> "Couldn't open Inventor"
                    is LocalDataResetException -> "Resetting local data"
                },
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(16.dp))
            when (failure) {
                is LocalDataOpenException -> {
                    Text("Your local data couldn't be opened. Retry to continue.")
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onRetry) { Text("Retry") }
                }
                is LocalDataResetException -> if (failure.state == LocalDataStartup.State.ResetRequested) {
                    Text(
                        "This version needs fresh local data. Android will close Inventor " +
                            "while it resets. Open Inventor again afterward.",
                    )
                } else {
                    // This covers every reset state other than ResetRequested.
                    Text("Android couldn't reset this app's local data. Retry to start with an empty Inventor.")
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onRetry) { Text("Retry") }
                }
            }
        }
    }
}
