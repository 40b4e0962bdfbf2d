/*
 * Shows a failed load as a centred column. The message is the title, an optional technical detail
 * appears below it in a muted colour, and a Retry button calls onRetry.
 */
package com.norsarix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A failed load: what failed, the reason the person can act on, and a retry. */
@Composable
fun ErrorState(message: String, technicalDetail: String?, onRetry: () -> Unit) {
    Column(
        Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // A null detail leaves the line out, so no empty text is laid out.
        technicalDetail?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
        // UI tests find the button by this tag.
        Button(onClick = onRetry, modifier = Modifier.testTag("error.retry")) { Text("Retry") }
    }
}
