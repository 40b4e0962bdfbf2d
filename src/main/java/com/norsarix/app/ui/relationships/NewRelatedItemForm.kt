/*
 * Builds the lazy-list content for a relationship flow: a form for a new related item and a list
 * of storage destinations to pick from. Both extension functions read one RelationshipState
 * snapshot and pass field edits and button presses to RelationshipWorkflow, so changes come back
 * through recomposition rather than being held here. The form needs state.draft and its newItem to
 * exist. RelatedChoice is the dropdown shared by Kind and Owner, and keeps only its open flag
 * locally.
 */
package com.norsarix.app.ui.relationships

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.ui.components.reviewPath

fun LazyListScope.newRelatedItemItems(
    state: RelationshipState,
    workflow: RelationshipWorkflow,
) {
    // checkNotNull throws IllegalStateException when draft or newItem is null, so these items may
    // only be emitted while a new-item draft exists.
    val draft = checkNotNull(state.draft)
    val fields = checkNotNull(draft.newItem).fields

    item(key = "relations.newName") {
        OutlinedTextField(
            value = fields.name,
            onValueChange = remember(workflow) { { workflow.setNewName(it) } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("relations.name"),
            enabled = !state.busy,
            label = { Text("Name") },
        )
    }
    item(key = "relations.newKind") {
        // Each type id is paired with its label; if fields.kindId matches no id, RelatedChoice
        // shows the "Choose Kind" placeholder.
        RelatedChoice(
            label = "Kind",
            choices = state.types.map { it.id to it.label },
            selected = fields.kindId,
            enabled = !state.busy,
            tag = "relations.kind",
            onChoose = remember(workflow) { { workflow.chooseKind(it) } },
        )
    }
    item(key = "relations.newOwner") {
        RelatedChoice(
            label = "Owner",
            choices = state.owners.map { it.id to it.name },
            selected = fields.ownerId,
            enabled = !state.busy,
            tag = "relations.owner",
            onChoose = remember(workflow) { { workflow.setNewOwner(it) } },
        )
    }
    item(key = "relations.newDescription") {
        OutlinedTextField(
            value = fields.description,
            onValueChange = remember(workflow) { { workflow.setNewDescription(it) } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("relations.description"),
            enabled = !state.busy,
            label = { Text("Description") },
        )
    }
    item(key = "relations.newLocation") {
        Text("File in", style = MaterialTheme.typography.titleMedium)
        Text("Review where the new Item will be stored independently of its relationship.")
        // singleOrNull yields null both when no destination has the chosen id and when several
        // share it, and either case falls back to "Selected location" below.
        val location = state.locations
            ?.destinations
            ?.singleOrNull { it.id == fields.fileIn }
        // Disabled while busy or while state.locations is null, since there is nothing to open
        // yet.
        OutlinedButton(
            onClick = remember(workflow) { { workflow.openLocations() } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("relations.location"),
            enabled = !state.busy && state.locations != null,
        ) {
            Text(
                when {
                    // For example, a chosen destination with kind "Folder" reads as
                    // reviewPath(path) followed by " (Folder)".
                    draft.locationChosen && location != null -> "${reviewPath(location.path)} (${location.kind})"
                    draft.locationChosen -> "Selected location"
                    else -> "Choose first"
                },
            )
        }
        // The == true comparison treats null locations or destinations as not empty, so the
        // warning shows only for a loaded, empty list.
        if (state.locations?.destinations?.isEmpty() == true) {
            Text("This Kind has no legal location. Choose another Kind or change Setup.")
        }
    }
    item(key = "relations.newActions") {
        // Retry is offered only when destinations are missing and no operation is in progress.
        if (state.locations == null && !state.busy) {
            Button(onClick = remember(workflow) { { workflow.reload() } }) {
                Text("Retry destinations")
            }
        }
        // Review needs a name with non-whitespace text, a chosen location, and kind and owner ids
        // that still match entries in the current lists; an owner absent from state.owners
        // disables the button even though fields.ownerId is set.
        val complete = fields.name.isNotBlank() &&
            draft.locationChosen &&
            state.types.any { it.id == fields.kindId } &&
            state.owners.any { it.id == fields.ownerId }
        Button(
            onClick = remember(workflow) { { workflow.reviewNewItem() } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("relations.reviewNew"),
            enabled = complete && !state.busy,
        ) {
            // One button serves both pages, and only its label depends on draft.page.
            Text(if (draft.page == RelationshipPage.Location) "Use location" else "Continue")
        }
    }
}

/**
 * Lists each destination as a selectable card, adding a reload button when the list is missing and
 * a notice when it is empty.
 */
fun LazyListScope.relatedLocationItems(
    state: RelationshipState,
    workflow: RelationshipWorkflow,
) {
    val locations = state.locations?.destinations
    if (locations == null && !state.busy) {
        item {
            Button(onClick = remember(workflow) { { workflow.reload() } }) {
                Text("Reload locations")
            }
        }
    }
    if (locations != null && locations.isEmpty()) {
        item { Text("The selected Kind has no legal destination.") }
    }
    // Ids of destinations that share both path and kind with another destination.
    val ambiguous = (locations ?: emptyList()).groupBy { it.path to it.kind }
        .values
        .filter { duplicates -> duplicates.size > 1 }
        .flatten()
        .mapNotNull { it.id }
        .toSet()
    // A null locations list emits no cards, leaving only the reload button or nothing while busy.
    for (location in locations ?: emptyList()) {
        val id = location.id
        // A null id is keyed as "root"; lazy-list keys must not repeat, so this relies on
        // destination ids being unique within the list.
        item(key = id ?: "root") {
            // remember is keyed on id as well, so each card's lambda passes its own destination
            // id, null for the root entry, to chooseLocation.
            OutlinedCard(
                onClick = remember(workflow, id) {
                    { workflow.chooseLocation(id) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("relations.location:${id ?: "root"}"),
                enabled = !state.busy,
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(reviewPath(location.path), style = MaterialTheme.typography.titleSmall)
                    // A null kind shows as an empty line.
                    Text(location.kind.orEmpty())
                    // ambiguous holds only non-null ids, so a null-id destination never shows the
                    // notice. Two destinations with the same path and kind "Folder" and ids "a"
                    // and "b" each show their own "Ambiguous. Item ID …" line.
                    if (id in ambiguous) {
                        Text(
                            "Ambiguous. Item ID $id.",
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                }
            }
        }
    }
}

// Read-only field that opens a menu of (id, label) choices.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RelatedChoice(
    label: String,
    choices: List<Pair<String, String>>,
    selected: String,
    enabled: Boolean,
    tag: String,
    onChoose: (String) -> Unit,
) {
    // The open flag lives per RelatedChoice instance, and open requests are ignored while the
    // field is disabled.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { if (enabled) expanded = it },
    ) {
        // Shows the label of the pair whose id equals selected, otherwise "Choose " plus the
        // label; onValueChange does nothing because the field is read-only.
        OutlinedTextField(
            value = choices.firstOrNull { it.first == selected }?.second ?: "Choose $label",
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor()
                .testTag(tag),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Choosing reports the id, not the displayed name, and then closes the menu.
            choices.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        onChoose(id)
                        expanded = false
                    },
                )
            }
        }
    }
}
