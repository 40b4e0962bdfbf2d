package com.norsarix.app.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.storage.Store

// Dialog that lets the user review the values saved with a cancelled action and choose new ones
// before saving them as a new action.
@Composable
private fun ReplacementEditor(
    draft: SyncReplacementDraft,
    inventory: CorrectionInventory,
    onDismiss: () -> Unit,
    onSave: (String, SyncIntentBody) -> Unit
) {
    val cancelId = draft.cancelId
    // Keyed on cancelId, so the new action id stays the same across recompositions and changes
    // only when a different draft is shown. The same id goes into the body and into onSave.
    val actionId = remember(cancelId) { Store.id() }
    // Also keyed on cancelId. Edits survive recomposition, but a new draft rebuilds the body from
    // its saved intent.
    var body by remember(cancelId) {
        mutableStateOf(replacementBody(draft.intent.body, inventory, actionId) { Store.id() })
    }
    // Sorting by id keeps the choice lists in a stable order between recompositions.
    val items = inventory.items.values.sortedBy { it.id }.map { it.id to it.name }
    val owners = inventory.owners.entries.sortedBy { it.key }.map { it.key to it.value.name }

    // Save is enabled only while replacementReady(body) accepts the current edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(enabled = replacementReady(body), onClick = { onSave(actionId, body) }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Replace action") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("The previous cancellation remains. Review these values before saving a new action.")
                // Editable core fields and currently valid references.
                val name = editableName(body)
                // A null value means this body type has no name, so the field is hidden rather
                // than shown empty.
                if (name != null) OutlinedTextField(
                    name,
                    { body = withName(body, it) },
                    label = { Text("Name") }
                )
                val description = editableDescription(body)
                if (description != null) OutlinedTextField(
                    description,
                    { body = withDescription(body, it) },
                    label = { Text("Description") }
                )
                (body as? SyncIntentBody.EditItem)?.let { current ->
                    Choice("Item", current.itemId, items) { selected ->
                        if (selected != null) body = current.copy(itemId = selected)
                    }
                }
                editableOwnerId(body)?.let { current ->
                    Choice("Owner", current, owners) { selected ->
                        if (selected != null) body = withOwner(body, selected)
                    }
                }

                createdItem(body)?.let { current ->
                    Choice(
                        "Kind",
                        current.kindId,
                        inventory.setup.kinds.entries.map { it.key.value to it.value.label }) { selected ->
                        if (selected != null) body = withCreatedKind(body, selected)
                    }
                    Choice(
                        "File in",
                        current.fileIn,
                        listOf<Pair<String?, String>>(null to "Inventory root") + items) {
                        // There is no null check here, unlike Kind or Owner, because null is a
                        // valid choice meaning the inventory root.
                        body = withCreatedFiling(body, it)
                    }
                }
                (body as? SyncIntentBody.MoveItems)?.let { current ->
                    Text("Items to move")
                    // Selected items that no longer exist in the inventory stay listed so they can be unchecked.
                    (items + current.itemIds
                        .filterNot { selectedId -> items.any { it.first == selectedId } }
                        .map { it to "Unavailable Item ($it)" }).forEach { (itemId, label) ->
                        Row {
                            Checkbox(current.itemIds.contains(itemId), { selected ->
                                val next = current.itemIds.toMutableSet()
                                if (selected) next.add(itemId) else next.remove(itemId)
                                body = current.copy(itemIds = next.toList())
                            })
                            Text(label)
                        }
                    }
                    Choice(
                        "File in",
                        current.destinationId,
                        listOf<Pair<String?, String>>(null to "Inventory root") + items) {
                        body = current.copy(destinationId = it)
                    }
                }

                RelationshipReplacementFields(body, inventory) { body = it }
                // The original saved values are shown as context.
                Text("Original saved values:", style = MaterialTheme.typography.labelLarge)
                // This shows draft.intent rather than body, so edits never change the original
                // values shown here.
                IntentValues(draft.intent, inventory)
            }
        })
}
