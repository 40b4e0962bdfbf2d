/*
 * Renders the confirmation screen for deleting Items from a DeleteState and its draft, and hands
 * every user decision back through the callbacks instead of changing the state itself. The system
 * back gesture and the top bar arrow share one back action. Once a deletion has been attempted,
 * that action sets a saveable flag, and the flag opens a dialog asking before the screen closes.
 * The Delete action is enabled only when the draft is loaded, has a review and is acknowledged,
 * and nothing is busy. The review's impact supplies the counts, the Item lists and the survivor
 * list shown in the body.
 */
package com.norsarix.app.ui.nodedetail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.norsarix.app.session.getSession
import com.norsarix.app.ui.components.ItemReviewRows

/**
 * The opt-in is required because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteContent(
    state: DeleteState,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onRetryReview: () -> Unit,
    onAcknowledge: (Boolean) -> Unit,
) {
    // With no draft, nothing is composed, not even the BackHandler, so a back press goes to
    // whatever handler lies beyond this screen.
    val draft = state.draft ?: return
    // rememberSaveable keeps the dialog open across configuration changes.
    val closing = rememberSaveable { mutableStateOf(false) }
    // Back closes immediately, unless a deletion was already attempted; then it asks before closing.
    val back = remember(state, draft, onClose, closing) {
        {
            getSession().action("itemDeletion.back")
            if (!state.busy) {
                if (draft.attempted) closing.value = true else onClose()
            }
        }
    }
    BackHandler(onBack = back)

    // The dialog is drawn over the Scaffold, which is still composed below it.
    if (closing.value) {
        // Tapping outside the dialog or pressing back dismisses it, which counts as Keep
        // reviewing, so only the confirm button leaves the screen.
        val keepReviewing = remember(closing) {
            {
                getSession().action("itemDeletion.keepReviewing")
                closing.value = false
            }
        }
        // This is keyed on onClose only, since it never touches the flag.
        val closePending = remember(onClose) {
            {
                getSession().action("itemDeletion.closePending")
                onClose()
            }
        }
        AlertDialog(
            onDismissRequest = keepReviewing,
            confirmButton = { TextButton(onClick = closePending) { Text("Close without deleting") } },
            dismissButton = { TextButton(onClick = keepReviewing) { Text("Keep reviewing") } },
            title = { Text("Close this deletion confirmation?") },
            text = { Text("No Item will be deleted. This confirmation cannot be reopened.") })
    }

    Scaffold(
        modifier = Modifier.testTag("nodeDetail.deleteConfirm"), topBar = {
        TopAppBar(
            title = { Text("Delete Items?") }, navigationIcon = {
                IconButton(
                    onClick = back,
                    enabled = !state.busy
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            }, actions = {
                TextButton(
                    onClick = onSave,
                    enabled = !state.busy && draft.loaded && draft.review != null && draft.acknowledgeDeletion
                ) { Text(if (draft.attempted) "Retry deletion" else "Delete") }
            })
    }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            state.error?.let {
                Text(
                    it, color = MaterialTheme.colorScheme.error
                )
            }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            val review = draft.review
            // A missing review shows a retry button only when nothing is running; while busy, only
            // the progress bar appears.
            if (review == null && !state.busy) Button(onClick = onRetryReview) { Text("Review deletion again") }
            val impact = review?.impact
            if (impact != null) {
                // The descendant count picks the singular or plural form, giving for example "3
                // Items, including 1 filed-in descendant" and "4 Items, including 2 filed-in
                // descendants".
                Text("${impact.itemCount} Items, including ${impact.descendantCount} filed-in ${if (impact.descendantCount == 1) "descendant" else "descendants"}", style = MaterialTheme.typography.titleLarge)
                Text("${impact.photoCount} Photos · ${impact.partLinkCount} Part of links · ${impact.goesWithCount} Goes with links")
                Text("These are the Items and impacts at review time. The listed Items will be permanently deleted even if they move. Items added or moved into them later are not added to this confirmation. There is no Undo.")
                ItemReviewRows(impact.items)
                HorizontalDivider()
                Text("Parts and associated Items outside this list survive. Only their links to deleted Items are removed.")
                // The survivor heading and rows are left out when there are no survivors.
                if (impact.survivors.isNotEmpty()) {
                    Text("Related Items that survive", style = MaterialTheme.typography.titleMedium)
                    ItemReviewRows(impact.survivors)
                }
                Text("Surviving Items that lose their location remain searchable and editable in Needs a location.")
                if (draft.attempted) Text("Retry uses the same confirmed Items. It cannot add new deletion targets.")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unticking the box clears the acknowledgement and disables Delete again. The
                    // box is locked while busy so the acknowledgement cannot change mid-deletion.
                    Checkbox(
                        checked = draft.acknowledgeDeletion,
                        onCheckedChange = onAcknowledge,
                        enabled = !state.busy,
                        modifier = Modifier.testTag("nodeDetail.deleteAcknowledge"),
                    )
                    Text("I understand these Items will be permanently deleted.")
                }
            }
        }
    }
}
