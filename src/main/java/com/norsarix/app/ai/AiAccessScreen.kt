/*
 * Compose screen explaining AI access state to the user. While a check runs it shows a spinner and
 * text; once it finishes it shows the access explanation. "Check again" hands control to onRetry,
 * and both the system back gesture and "Not now" go through one shared close lambda. Each user
 * action is logged to the session before the callback runs.
 */
package com.norsarix.app.ai

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.session.session

@Composable
internal fun AiAccessScreen(
    title: String,
    state: AiAccessState,
    onRetry: () -> Unit,
    onClose: () -> Unit
) {
    // remember is keyed on onClose, so the same lambda is reused across recompositions until
    // onClose changes. BackHandler and "Not now" share it, so both log "aiAccess.back" before
    // calling onClose.
    val close = remember(onClose) { { session.action("aiAccess.back"); onClose() } }
    BackHandler(onBack = close)
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp).testTag("aiAccess.locked"),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        if (state.checking) {
            CircularProgressIndicator()
            Text("Checking AI access…")
        } else {
            // If checking is false but access is still null, the screen falls back to
            // Unavailable's explanation.
            Text((state.access ?: AiAccess.Unavailable).explanation, style = MaterialTheme.typography.bodyLarge)
        }
        // Placeholder action, always disabled
        Button(onClick = {}, modifier = Modifier.fillMaxWidth().testTag("aiAccess.action"), enabled = false) { Text("Coming soon") }
        // Disabled while checking, so a retry cannot be tapped during a check already in progress.
        OutlinedButton(
            onClick = { session.action("aiAccess.retry"); onRetry() },
            enabled = !state.checking,
            modifier = Modifier.fillMaxWidth().testTag("aiAccess.retry")
        ) { Text("Check again") }
        TextButton(onClick = close, modifier = Modifier.testTag("aiAccess.close")) {
            Text("Not now", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
