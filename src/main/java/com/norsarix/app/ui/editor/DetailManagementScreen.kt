/*
 * Renders the Compose screen for reviewing and applying standard changes to an Item's details,
 * with all actions delegated to DetailManagementViewModel. It collects one state flow and picks
 * one view in a fixed order: a pending review first, then a promotion of an extra into a standard,
 * then the plain snapshot list. Every action button forwards to a view-model method and is
 * disabled while state.busy is true, and so is the back arrow. Choice renames keep their typed
 * text in rememberSaveable drafts, one per choice id, until the user submits them.
 */
package com.norsarix.app.ui.editor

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
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.DefinitionControl

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailManagementScreen(
    onBack: () -> Unit,
    viewModel: DetailManagementViewModel = hiltViewModel()
) {
    // collectAsState recomposes the whole screen on each new state emission, and every branch
    // below reads this one snapshot.
    val state by viewModel.state.collectAsState()
    // Leaving is ignored while busy; an open review or promotion is cancelled before leaving the screen.
    val back = {
        if (!state.busy) {
            if (state.review == null && state.source == null) onBack() else viewModel.cancelReview()
        }
    }
    // System back goes through the same lambda as the toolbar arrow, so both behave the same.
    // While busy the press is still consumed, so it does nothing rather than leaving the screen.
    BackHandler { back() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Review Standard Change") },
                navigationIcon = {
                    IconButton(
                        onClick = back,
                        enabled = !state.busy
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // A review takes precedence over a promotion source, so if both are set, only the
            // review is shown.
            val review = state.review
            if (review != null) {
                ReviewContent(
                    review = review,
                    busy = state.busy,
                    onSave = viewModel::save,
                    onCancel = viewModel::cancelReview
                )
            } else {
                val source = state.source
                if (source != null) {
                    PromotionContent(state, source, viewModel)
                } else {
                    val snapshot = state.snapshot
                    if (snapshot == null) {
                        // With no snapshot, a retry button that calls refresh appears only when no
                        // request is running. While busy, only the progress bar shows.
                        if (!state.busy) TextButton(
                            onClick = viewModel::refresh
                        ) {
                            Text("Use")
                        }
                    } else {
                        Text(snapshot.itemName, style = MaterialTheme.typography.titleLarge)
                        Text("Standard changes affect other Items and always show a preview. Edit this Item to change its values or extras.")
                        snapshot.rows.forEach { row ->
                            val id = row.definitionId ?: checkNotNull(row.detailId)
                            // key ties remembered state, including the choice drafts below, to the
                            // row's identity, so a reordered list does not move drafts between
                            // rows.
                            key(id) {
                                DetailSummary(row)
                                // Extras only offer handing the row to candidates. Standard rows
                                // get Remove and, for choice controls, per-choice editing.
                                if (row.isExtra) OutlinedButton(
                                    onClick = { viewModel.candidates(row) },
                                    enabled = !state.busy
                                ) {
                                    Text("Use Same Standard")
                                } else {
                                    // Rows that are not extras must carry a definitionId, because
                                    // retirement and choice edits are addressed by it.
                                    val definitionId = checkNotNull(row.definitionId)
                                    OutlinedButton(
                                        onClick = { viewModel.retirement(definitionId) },
                                        enabled = !state.busy
                                    ) {
                                        Text("Remove")
                                    }
                                    if (row.control == DetailControl.Choice) {
                                        row.choices.forEach { choice ->
                                            val draft = rememberSaveable(choice.id) {
                                                mutableStateOf(choice.label)
                                            }
                                            OutlinedTextField(
                                                value = draft.value,
                                                onValueChange = { draft.value = it },
                                                modifier = Modifier.fillMaxWidth(),
                                                enabled = !state.busy,
                                                label = { Text("Choice label") }
                                            )
                                            Row(
                                                horizontalArrangement = Arrangement.Start,
                                                verticalAlignment = Alignment.Top
                                            ) {
                                                // The same choice call serves two purposes: a
                                                // non-null label asks for a rename, and null (below)
                                                // asks for retirement.
                                                TextButton(
                                                    onClick = {
                                                        viewModel.choice(
                                                            definitionId,
                                                            choice.id.value,
                                                            draft.value
                                                        )
                                                    },
                                                    enabled = !state.busy && draft.value.isNotBlank() && draft.value != choice.label
                                                ) {
                                                    Text("Rename Choice")
                                                }
                                                // retired is nullable, so it is compared with true;
                                                // null counts as an active choice and offers Retire.
                                                if (choice.retired != true) {
                                                    TextButton(
                                                        onClick = {
                                                            viewModel.choice(
                                                                definitionId,
                                                                choice.id.value,
                                                                null
                                                            )
                                                        },
                                                        enabled = !state.busy
                                                    ) {
                                                        Text("Retire Choice")
                                                    }
                                                } else {
                                                    Text("Retired")
                                                }
                                            }
                                        }
                                    }
                                }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the pending change and, for each affected Item, only the rows that differ between its
 * before and after states.
 */
@Composable
private fun ReviewContent(
    review: DetailManagementReview, busy: Boolean, onSave: () -> Unit,
    onCancel: () -> Unit
) {
    Text(review.kind.title, style = MaterialTheme.typography.titleLarge)
    Text(review.kind.explanation)
    Text(
        "${review.definition.label} · ${review.definition.control.displayLabel()}",
        style = MaterialTheme.typography.titleMedium
    )
    // Turns choice-specific bodies into a pair of choice id and new label. Retirement maps to a
    // null label, and any other body skips the choice line.
    val choiceReview = when (val body = review.body) {
        is DetailReviewBody.RenameChoice -> body.choiceId to body.label
        is DetailReviewBody.RetireChoice -> body.choiceId to null
        else -> null
    }
    if (choiceReview != null) {
        val (choiceId, label) = choiceReview
        // The cast assumes a choice body always refers to a Choice definition. single throws
        // unless exactly one option has that id.
        val options = (review.definition.control as DefinitionControl.Choice).options
        val old = choiceLabel(options.single { it.id.value == choiceId }, options)
        val text =
            if (label == null) "Retire $old" else "$old → $label"
        Text(
            text
        )
    }
    Text("Affected Items: ${review.affected.size}")
    review.affected.forEach {
        Text(
            it.context,
            style = MaterialTheme.typography.titleMedium
        )
        Text("Before")
        // Rows present in both lists, compared by equality, are hidden. With before [A, B] and
        // after [A, C], Before shows B and After shows C.
        it.before.filterNot { row -> row in it.after }
            .forEach { row -> DetailSummary(row) }
        Text("After")
        val changed = it.after.filterNot { row -> row in it.before }
        // If the after state adds no new rows, that Item simply lost the standard, so a fixed
        // message replaces the list.
        if (changed.isEmpty()) {
            Text("Standard removed")
        } else {
            changed.forEach { row -> DetailSummary(row) }
        }
        HorizontalDivider()
    }
    // Save and Cancel only forward to the callbacks; while busy both are disabled.
    Button(
        onClick = onSave,
        enabled = !busy
    ) { Text("Save") }
    OutlinedButton(
        onClick = onCancel,
        enabled = !busy
    ) { Text("Cancel") }
}

@Composable
private fun PromotionContent(
    state: DetailManagementState,
    source: DetailProjectionRow, viewModel: DetailManagementViewModel
) {
    // The promotion view needs a loaded snapshot for the Kind label and a source with a detail id.
    // Otherwise checkNotNull throws.
    val snapshot = checkNotNull(state.snapshot)
    val sourceDetailId = checkNotNull(source.detailId)
    // Keying on the source detail id discards remembered state when a different extra is being
    // promoted.
    key(sourceDetailId) {
        Text("Use ${source.label} for this Kind", style = MaterialTheme.typography.titleLarge)
        Text("This Item keeps: ${source.display}. A new standard is added only to ${snapshot.kindLabel}.")
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(
                state.recommended,
                viewModel::recommended,
                enabled = !state.busy
            )
            Text("Recommended (still optional)")
        }
        Text("Other Items · none selected initially", style = MaterialTheme.typography.titleMedium)
        Text("Choose each compatible extra to map. Each Item keeps its own value. Unselected or incompatible extras remain unchanged. Choice labels do not establish identity: choose the destination explicitly.")
        if (state.candidates.isEmpty()) Text("No other matching extras.")
        state.candidates.forEach { item ->
            val candidate = item.row
            val detailId = checkNotNull(candidate.detailId)
            // A selection is matched on both itemId and detailId. null means this candidate is not
            // mapped.
            val selected = state.selections.firstOrNull {
                it.itemId == item.itemId && it.detailId == detailId
            }
            // Compatibility with the source decides whether any mapping control is offered at all.
            val accepts = candidate.accepts(source)
            Text(
                item.context,
                style = MaterialTheme.typography.titleSmall
            )
            DetailSummary(item.row)
            if (!accepts) {
                Text("Incompatible. Keep as an extra; edit that Item first if its meaning needs correction.")
            } else if (source.control == DetailControl.Choice) {
                // Retired choices cannot be destinations. Passing only the active ones to
                // choiceLabel means duplicate labels are counted among those alone.
                val destinations = source.choices.filterNot { it.retired == true }
                val destination = destinations.firstOrNull { it.id.value == selected?.choiceId }
                // The null entry stands for leaving the extra unmapped, which the callback below
                // turns into unselect.
                val options = listOf(null to "Keep as extra") +
                    destinations.map { it.id to choiceLabel(it, destinations) }
                DetailMenu(
                    "Map to Choice",
                    destination?.label ?: "Keep as extra",
                    options,
                    !state.busy
                ) { choiceId ->
                    if (choiceId == null) viewModel.unselect(item)
                    else viewModel.select(item, choiceId.value)
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // For non-choice sources, mapping is a plain on/off selection, sent to select
                    // with a null choice id.
                    Checkbox(
                        checked = selected != null,
                        onCheckedChange = {
                            if (it) viewModel.select(item, null)
                            else viewModel.unselect(item)
                        },
                        enabled = !state.busy,
                    )
                    Text("Map this value")
                }
            }
            HorizontalDivider()
        }
        // The selections and recommended flag live in the view model, so Review needs no
        // arguments. Once state.review is set, ReviewContent takes precedence over this view.
        Button(
            onClick = viewModel::promotion,
            enabled = !state.busy
        ) { Text("Review") }
        OutlinedButton(
            onClick = viewModel::cancelReview,
            enabled = !state.busy
        ) { Text("Cancel") }
    }
}

/**
 * Reuses the DetailControl labels for definition controls. Number and Choice are matched with is
 * because they carry data, while the other cases are matched as single objects.
 */
private fun DefinitionControl.displayLabel(): String = when (this) {
    DefinitionControl.Text -> DetailControl.Text.label
    is DefinitionControl.Number -> DetailControl.Number.label
    DefinitionControl.Date -> DetailControl.Date.label
    DefinitionControl.Boolean -> DetailControl.BooleanValue.label
    is DefinitionControl.Choice -> DetailControl.Choice.label
}

// Labels shared by several choices are told apart by their id.
private fun choiceLabel(choice: ChoiceOption, choices: List<ChoiceOption>): String {
    // With choices Red (id r1), Red (id r2) and a retired Blue, the labels become "Red · r1", "Red
    // · r2" and "Blue (retired)".
    val duplicate = choices.count { it.label == choice.label } > 1
    return choice.label + (if (duplicate) " · ${choice.id.value}" else "") +
        (if (choice.retired == true) " (retired)" else "")
}
