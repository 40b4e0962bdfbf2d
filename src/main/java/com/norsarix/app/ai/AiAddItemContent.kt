/*
 * Renders one AI-added item from a retained draft: an optional photo, its name, a kind label
 * looked up in the state's types, its description, a status label and any draft error. While the
 * draft is unresolved, it shows fact choices for open conflicts and action buttons that call
 * workflow methods keyed by the item id. Discard instead writes the id into the shared
 * discardState. Every action is disabled while the state reports busy, and edit and save also need
 * no open conflicts and no correction in progress.
 */
package com.norsarix.app.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
internal fun ColumnScope.AiAddItemContent(
    draft: RetainedAddDraft,
    item: RetainedAddItem,
    status: RetainedAddStatus,
    id: String,
    workflow: AiAddWorkflow,
    discardState: MutableState<String?>,
    state: State<AiAddState>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The photo model is worked out again only when a different draft instance arrives, not on
        // every recomposition.
        val photo = remember(draft) { workflow.photoModel(draft) }
        if (photo != null) AsyncImage(photo, "Photo for ${item.name}", modifier = Modifier.fillMaxWidth().height(100.dp), contentScale = ContentScale.Fit)
        Text(item.name, style = MaterialTheme.typography.titleMedium)
        // When no type's id matches the item's kindId, for example a kindId missing from the types
        // list, the label falls back to "Item".
        Text(state.value.types.firstOrNull { it.id == item.kindId }?.label ?: "Item")
        Text(item.description)
        Text(
            when (status) {
                RetainedAddStatus.Saved -> "Saved"
                RetainedAddStatus.Discarded -> "Discarded"
                RetainedAddStatus.NeedsAttention -> "Needs attention"
                RetainedAddStatus.Editing -> "Ready to review"
            },
            Modifier.testTag("aiAdd.status.$id"),
        )
        draft.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val conflicts = draft.conflicts
        val correcting = draft.hasCorrection
        // The callbacks are remembered per workflow and id, so recompositions hand the same lambda
        // instances to the children.
        if (!draft.isResolved) AiFactChoices(conflicts, !state.value.busy, remember(workflow, id) { { conflict, choice -> workflow.choose(id, conflict, choice) } })
        if (!draft.isResolved) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Edit and Save need every conflict chosen and no correction in progress, while Crop
            // only needs no correction.
            OutlinedButton(remember(workflow, id) { { workflow.edit(id) } }, Modifier.testTag("aiAdd.edit.$id"), !state.value.busy && conflicts.isEmpty() && !correcting) { Text("Edit") }
            OutlinedButton(remember(workflow, id) { { workflow.crop(id) } }, Modifier.testTag("aiAdd.crop.$id"), !state.value.busy && !correcting) { Text("Crop photo") }
            Button(remember(workflow, id) { { workflow.confirm(id) } }, Modifier.testTag("aiAdd.confirm.$id"), !state.value.busy && conflicts.isEmpty() && !correcting) { Text("Save") }
        }
        // This stays enabled during a correction and only changes its label, so a correction in
        // progress can be reopened.
        if (!draft.isResolved) OutlinedButton(remember(workflow, id) { { workflow.correct(id) } }, Modifier.testTag("aiAdd.kindLocation.$id"), !state.value.busy && conflicts.isEmpty()) { Text(if (correcting) "Correcting kind & location" else "Correct kind & location") }
        // Discarding only records the id; the confirmation is handled by the screen.
        if (!draft.isResolved) TextButton(remember(discardState, id) { { discardState.value = id } }, Modifier.testTag("aiAdd.discard.$id"), enabled = !state.value.busy) { Text("Discard") }
    }
}
