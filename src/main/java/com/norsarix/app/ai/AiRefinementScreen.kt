/*
 * Shows the screen for refining AI suggestions: the user enters an instruction, starts a
 * refinement, and then either reviews a Ready result or retries a Pending one. Every action goes
 * through AiAddWorkflow, and the screen only reads AiAddState, so the workflow owns the
 * instruction text, the result and the busy flags. The only local state is the saveable replacing
 * flag. That flag puts a confirmation dialog between "Use refinement" and the call to
 * useRefinement.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.session.session

@Composable
fun AiRefinementScreen(state: AiAddState, workflow: AiAddWorkflow) {
    // System back calls closeRefinement even while busy, whereas the on-screen back button stays
    // disabled until ready.
    BackHandler { workflow.closeRefinement() }
    // This is saved with rememberSaveable, so an open confirmation dialog survives configuration
    // changes and activity recreation.
    var replacing by rememberSaveable { mutableStateOf(false) }
    // Ready means no request is in flight and no writes are pending; it gates the dialog's Replace
    // button and each workflow action button on the screen.
    val ready = !state.busy && state.pendingWrites == 0
    val refinement = state.refinement
    // Confirming clears the flag before calling useRefinement, so the dialog closes whatever the
    // workflow then does.
    if (replacing) {
        AlertDialog(
            onDismissRequest = { session.action("aiAdd.replacementDismissed"); replacing = false },
            confirmButton = {
                TextButton(
                    onClick = { replacing = false; workflow.useRefinement() },
                    enabled = ready,
                    modifier = Modifier.testTag("inventorize.confirmReplacement"),
                ) { Text("Replace") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        session.action("aiAdd.keepReviewingRefinement")
                        replacing = false
                    },
                ) { Text("Keep reviewing") }
            },
            title = { Text("Replace current suggestions?") },
            text = {
                Text("Accepting this result discards every unsaved suggestion in the current batch.")
            },
        )
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Refine suggestions", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Describe what to change. Your current suggestions remain available until " +
                "you accept the refinement.",
        )
        // Input is locked once any refinement exists, Ready or Pending, so the instruction stays
        // the one that produced or will retry the result. Edits go straight to the workflow, and
        // state.refineText is the only copy.
        OutlinedTextField(
            value = state.refineText,
            onValueChange = workflow::changeRefinementText,
            label = { Text("What should AI change?") },
            enabled = !state.busy && refinement == null,
            modifier = Modifier.fillMaxWidth().testTag("inventorize.refineInput"),
        )
        // Errors are shown whatever the refinement state is.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.busy) {
            CircularProgressIndicator(Modifier.testTag("inventorize.refining"))
        }
        // No refinement offers Refine, Ready lists the result with Use refinement, and Pending
        // offers a retry.
        when (refinement) {
            // This button also needs non-blank text, so an instruction of only spaces keeps it
            // disabled.
            null -> Button(
                onClick = workflow::refine,
                enabled = ready && state.refineText.isNotBlank(),
                modifier = Modifier.testTag("inventorize.refine"),
            ) { Text("Refine") }
            is AiRefinement.Ready -> {
                Text("Refined suggestions", style = MaterialTheme.typography.titleLarge)
                // An empty result can still be accepted, and it then clears the current
                // suggestions instead of replacing them.
                if (refinement.result.suggestions.isEmpty()) {
                    Text(
                        "No replacement suggestions. Accepting this result will discard the " +
                            "current unresolved suggestions.",
                    )
                }
                refinement.result.suggestions.forEach { item ->
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(item.name, style = MaterialTheme.typography.titleMedium)
                            // The kind label is found by matching kindId against state.types, and
                            // an id with no match shows "Item".
                            Text(
                                state.types.firstOrNull { it.id == item.kindId }?.label ?: "Item",
                            )
                            item.description?.let { Text(it) }
                            item.attributes.forEach { attribute ->
                                Text("${attribute.name}: ${attribute.value}")
                            }
                        }
                    }
                }
                Button(
                    onClick = {
                        session.action("aiAdd.reviewReplacement")
                        replacing = true
                    },
                    enabled = ready,
                    modifier = Modifier.testTag("inventorize.useRefinement"),
                ) { Text("Use refinement") }
            }
            is AiRefinement.Pending -> {
                // The message is the Pending error, or the default text when that error is null.
                Text(refinement.error ?: "The instruction and Shot are retained. Retry when ready.")
                // Retry calls the same refine action but skips the blank-text check, because the
                // input is locked and the instruction is kept.
                Button(
                    onClick = workflow::refine,
                    enabled = ready,
                    modifier = Modifier.testTag("inventorize.retryRefinement"),
                ) { Text("Retry refinement") }
            }
        }
        // Keeping current suggestions is offered for both Ready and Pending results, so a failed
        // retry can also be abandoned.
        if (refinement != null) {
            OutlinedButton(
                onClick = workflow::keepSuggestions,
                enabled = ready,
                modifier = Modifier.testTag("inventorize.keepSuggestions"),
            ) { Text("Keep current suggestions") }
        }
        TextButton(
            onClick = workflow::closeRefinement,
            enabled = ready,
            modifier = Modifier.testTag("inventorize.refinementBack"),
        ) { Text("Back to scanner") }
    }
}
