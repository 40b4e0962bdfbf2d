/*
 * Renders the Feedback card inside a lazy settings list. The card reads three state holders from
 * its owner. captureReady picks the status line and decides whether the enable button appears.
 * uiState supplies the build identifier. captureDisclosure is only ever written, and is set to
 * true on tap. Each button records a named action on session before doing its own work. Because
 * captureReady and uiState are read during composition, a change to either recomposes the card.
 */
package com.norsarix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.norsarix.app.session.session
import com.norsarix.app.ui.theme.cardSurface

import feedback.kit.FeedbackKit

// The Feedback card in the settings list.
//
// While display capture is off, a button asks for the capture disclosure to be
// shown. The send button opens FeedbackKit's composer.
internal class SettingsCardItem(
    private val captureDisclosure: MutableState<Boolean>,
    private val captureReady: State<Boolean>,
    private val uiState: State<SettingsUiState>,
) {
    /**
     * This is an operator extension on LazyItemScope, so it can only be called from within a lazy
     * list item's content. The scope itself is never used in the body.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    "Feedback",
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "Send feedback to report a problem or share an idea. " +
                        "Display capture can add a screenshot of what you see.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    if (captureReady.value) {
                        "Display capture is on."
                    } else {
                        "Display capture is off. You can enable it below."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // The enable button shows only while capture is not ready. Once captureReady turns
                // true, the next recomposition removes it.
                if (!captureReady.value) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // The lambda is keyed on captureDisclosure, so a new one is built only if the
                    // owner passes a different state holder. Otherwise the same onClick instance
                    // is reused across recompositions.
                    val enable = remember(captureDisclosure) {
                        {
                            // The action is logged before the disclosure flag is flipped.
                            session.action("settings.capture.enable")
                            // Show the capture disclosure.
                            captureDisclosure.value = true
                        }
                    }
                    // The test tag repeats the action name logged on click.
                    OutlinedButton(
                        onClick = enable,
                        modifier = Modifier.testTag("settings.capture.enable"),
                    ) {
                        Text("Display capture...")
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // There is no remember key because the lambda captures nothing from this class.
                val send = remember {
                    {
                        session.action("settings.feedback.send")
                        FeedbackKit.openComposer()
                    }
                }
                Button(
                    onClick = send,
                    modifier = Modifier.testTag("settings.feedback.send"),
                ) {
                    Text("Send feedback")
                }
                // A blank or whitespace-only commit hides the build line. take(12) shows at most
                // the first 12 characters. For example, a 40-character hash shows as 12
                // characters, and a shorter value appears whole.
                if (uiState.value.gitCommit.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Build ${uiState.value.gitCommit.take(12)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
