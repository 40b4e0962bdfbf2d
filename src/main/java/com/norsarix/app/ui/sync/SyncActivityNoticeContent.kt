/*
 * Renders one sync notice as a card with its title, reason text, optional correction values and a
 * row of action buttons. Undo appears only while the notice is not hidden, and both buttons are
 * disabled while the shared state reports busy. Click handlers come from undoAction and
 * confirmAction, which receive the view model, scope and the shared review and error states.
 * ReplacementStart is a callable that either starts a correction replacement or puts the saved
 * draft back into shared state.
 */
package com.norsarix.app.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.norsarix.app.R
import com.norsarix.app.ui.correction.CorrectionInventory

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SyncActivityNoticeContent(
    notice: SyncActivityNotice,
    inventory: CorrectionInventory?,
    model: SyncActivityViewModel,
    scope: CoroutineScope,
    state: State<SyncActivityState>,
    review: MutableState<SyncCancellationReview?>,
    reviewError: MutableState<String?>,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            notice.intent.title,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(notice.reason.explanation)
        // Intent values appear only when an inventory is supplied; with null the row is skipped.
        inventory?.let { IntentValues(notice.intent, it) }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (!notice.hidden) {
                // Keyed on model and notice, so a new notice gets a new handler instead of reusing
                // one built for the previous notice.
                val undo = remember(model, notice) {
                    undoAction(model, notice)
                }
                TextButton(
                    onClick = undo,
                    enabled = !state.value.busy,
                ) {
                    Text(
                        stringResource(R.string.sync_undo),
                    )
                }
            }
            // Scope is a key as well because confirmAction captures it along with the review
            // states.
            val cancel = remember(
                scope,
                model,
                notice,
            ) {
                confirmAction(
                    scope,
                    model,
                    notice,
                    review,
                    reviewError,
                )
            }
            TextButton(
                onClick = cancel,
                enabled = !state.value.busy,
            ) {
                Text(
                    stringResource(R.string.sync_cancel_syncing),
                )
            }
        }
    }
}

/** Starts the correction replacement, or shows the saved draft again when none can be built. */
internal class ReplacementStart(
    private val saved: SyncReplacementDraft,
    private val viewModel: SyncActivityViewModel,
    private val draft: MutableState<SyncReplacementDraft?>,
) : () -> Unit {
    override fun invoke() {
        val replacement = saved.intent.correctionReplacement(
            saved.originalId,
            saved.cancelId,
        )
        // A null result means no replacement could be built from the saved ids, so the saved draft
        // is restored for whatever reads draft.
        if (replacement != null) {
            viewModel.correction.startReplacement(replacement)
        } else {
            draft.value = saved
        }
    }
}
