/*
 * Renders the Move flow as a Compose screen driven entirely by a MoveState and caller callbacks.
 * With no review in the draft it lists destination options to pick from; once a review exists it
 * shows the chosen destination, the affected Items and a Move action. System back and the top-bar
 * arrow share one handler, which asks for confirmation in a dialog when the draft has already been
 * attempted. The only state the screen owns is that dialog flag, and back and dialog choices are
 * logged through session.action before acting. MoveSelectionBar is a separate row showing how many
 * Items are selected, with Clear and Move buttons.
 */
package com.norsarix.app.ui.browse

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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.session.session
import com.norsarix.app.ui.components.ItemReviewRows
import com.norsarix.app.ui.components.reviewPath

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoveContent(
    state: MoveState,
    onChoose: (String?) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onChooseAgain: () -> Unit,
) {
    // Nothing is drawn while there is no draft, so everything below can treat draft as non-null.
    val draft = state.draft ?: return
    // rememberSaveable keeps the confirmation dialog open across configuration changes.
    var closing by rememberSaveable { mutableStateOf(false) }
    // The press is logged even when it is ignored. While busy it does nothing, so an in-flight
    // request can't be left from here. After an attempt it opens the dialog instead of closing
    // directly.
    val back = {
        session.action("move.back")
        if (!state.busy) {
            if (draft.attempted) closing = true else onClose()
        }
    }
    // Reusing the same lambda for the arrow button keeps system back and the toolbar behaving
    // identically.
    BackHandler(onBack = back)

    if (closing) {
        // Tapping outside and "Keep reviewing" both only clear the flag. Only the Close button
        // reaches onClose.
        AlertDialog(
            onDismissRequest = {
                session.action("move.keepReviewing")
                closing = false
            },
            confirmButton = {
                TextButton(onClick = {
                    session.action("move.closePending")
                    onClose()
                }) { Text("Close") }
            },
            dismissButton = {
                TextButton(onClick = {
                    session.action("move.keepReviewing")
                    closing = false
                }) { Text("Keep reviewing") }
            },
            title = { Text("Close Move?") },
            text = { Text("No location assignment will happen. The add already saved remains saved.") },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (draft.review == null) "Choose a location" else "Move selected Items?")
                },
                navigationIcon = {
                    IconButton(onClick = back) {
                        // The content description follows attempted, matching what back will do:
                        // ask first, or close straight away.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            if (state.draft?.attempted == true) "Cancel confirmation" else "Close Move",
                        )
                    }
                },
                actions = {
                    if (draft.review != null) {
                        // The Move action exists only in review mode and is disabled while a
                        // request is running.
                        TextButton(onClick = onSave, enabled = !state.busy) { Text("Move") }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Errors and the progress bar sit above both the review and the option list.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            draft.review?.let { review ->
                Text("Move to", style = MaterialTheme.typography.titleMedium)
                Text(reviewPath(review.destination.path), style = MaterialTheme.typography.titleLarge)
                // A null id marks the top-level destination, which gets no ID line.
                review.destination.id?.let {
                    Text("Item ID: $it", style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "${review.descendantCount} filed-in descendants will follow. Their immediate parents stay the same.",
                )
                Text("Move changes where these Items are filed. Their Part of and Goes with links stay the same.")
                ItemReviewRows(review.items)
                // Before an attempt the user may return to the option list. After one, the choice
                // is fixed and the text explains that a retry reuses it.
                if (!draft.attempted) {
                    TextButton(onClick = onChooseAgain, enabled = !state.busy) {
                        Text("Choose a different location")
                    }
                } else {
                    Text("This retry keeps the exact Items and destination you confirmed.")
                }
            } ?: run {
                Text("Choose a location that can hold every selected Item.")
                // Try again appears only when options are missing and nothing is loading. A busy
                // state shows just the progress bar.
                if (draft.options == null && !state.busy) Button(onRetry) {
                    Text("Try again")
                }
                // Counts how many destinations share an identical path list. Two entries both
                // ["Home", "Garage"] give a count of 2 for each, which adds the "Same path" note
                // to both rows.
                draft.options?.let { options ->
                    val labelCounts = options.destinations.groupingBy { it.path }.eachCount()
                    // An empty list shows only this message, since the loop below then draws no
                    // buttons.
                    if (options.destinations.isEmpty()) {
                        Text("There is no common legal location. Close Move and change the selection.")
                    }
                    options.destinations.forEach { destination ->
                        val target = destination.id
                        // A null id chooses the top level: onChoose(null) and the test tag
                        // "move.destination.root".
                        OutlinedButton(
                            onClick = { onChoose(target) },
                            enabled = !state.busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("move.destination.${target ?: "root"}"),
                        ) {
                            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Drops blank segments. ["Home", "Garage", "Shelf"] gives the title
                                // "Shelf" and the line "Home / Garage". An empty path gives an
                                // empty title and no second line.
                                val parts = destination.path.filter(String::isNotBlank)
                                Text(parts.lastOrNull().orEmpty(), style = MaterialTheme.typography.titleMedium)
                                parts.dropLast(1).takeIf(List<String>::isNotEmpty)?.let {
                                    Text(it.joinToString(" / "), style = MaterialTheme.typography.bodySmall)
                                }
                                // For example, kind "Shelf" with id "42" gives "Shelf · Item ID:
                                // 42". A null kind with a null id gives just "Top level".
                                val need = destination.kind ?: "Top level"
                                val duplicate = (labelCounts[destination.path] ?: 0) > 1
                                Text(target?.let { "$need · Item ID: $it" } ?: need, style = MaterialTheme.typography.bodySmall)
                                if (duplicate) {
                                    Text("Same path; IDs distinguish the row.", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun MoveSelectionBar(count: Int, onMove: () -> Unit, onClear: () -> Unit) {
    // With nothing selected the bar composes nothing at all, taking no space.
    if (count == 0) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the count text take the spare width, pushing both buttons to the end of
        // the row.
        Text("$count selected", modifier = Modifier.weight(1f))
        TextButton(onClear) { Text("Clear") }
        Button(onMove, Modifier.testTag("move.selected")) { Text("Move") }
    }
}
