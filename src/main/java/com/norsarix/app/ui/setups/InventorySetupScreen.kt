/*
 * Composes the Inventory Setup editor, which takes a draft through load, edit, review and save
 * phases, and a picker for presets that can replace the Setup. The entry composable reads a view
 * model and shows one of three views: a pending correction first, then the replacement picker, and
 * otherwise the editor. Busy and error values from the correction flow are merged into the Setup
 * state, so the picker and the editor show the same progress and message. The review phase draws
 * the current and proposed Setup one after the other through a read-only summary.
 */
package com.norsarix.app.ui.setups

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.session.session
import com.norsarix.app.ui.correction.CorrectionContent
import com.norsarix.reconciliation.Containment
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.Setup

/**
 * The correction handle is checked before selectingReplacement, so a correction that a chosen
 * preset opens replaces the picker even while selectingReplacement is still true.
 */
@Composable fun InventorySetupScreen(onBack: () -> Unit, onManagePresets: () -> Unit, viewModel: InventorySetupViewModel = hiltViewModel()) {
    val state by viewModel.state.collectAsState()
    val correction by viewModel.correction.state.collectAsState()
    if (correction.handle != null) {
        CorrectionContent(correction, viewModel.correction)
        return
    }
    // busy is true if either flow is busy. The Setup error wins, and the correction error shows
    // only when state.error is null: with state.error null and correction.error "x", the view
    // shows "x".
    val visible = state.copy(busy = state.busy || correction.busy, error = state.error ?: correction.error)
    if (state.selectingReplacement) {
        ReplacementSetupPicker(visible, viewModel::replaceWith, viewModel::cancelReplacement)
        return
    }
    // The callbacks are passed by position, so their order must match the parameter order of
    // InventorySetupContent; swapping review and save would wire each button to the other action.
    InventorySetupContent(
        visible,
        viewModel::update,
        viewModel::review,
        viewModel::save,
        viewModel::keepEditing,
        viewModel::load,
        onBack,
        onManagePresets,
        viewModel::showReplacements,
        viewModel::repair,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun InventorySetupContent(
    state: InventorySetupState,
    onChange: (SetupDraft) -> Unit,
    onReview: () -> Unit,
    onSave: () -> Unit,
    onKeepEditing: () -> Unit,
    onLoad: () -> Unit,
    onBack: () -> Unit,
    onLibrary: () -> Unit,
    onReplace: () -> Unit = {},
    onRepair: () -> Unit = {},
) {
    // rememberSaveable keeps the discard dialog open across configuration changes and saved-state
    // restoration.
    var discard by rememberSaveable { mutableStateOf(false) }
    // While busy, back does nothing beyond logging the action. A clean draft with no save attempt
    // closes at once; a dirty draft or an attempted save opens the dialog instead.
    val closeScreen = { session.action("inventorySetup.back"); if (!state.busy) { if (!state.dirty && !state.attempted) onBack() else discard = true } }
    // Always enabled, so system back takes the same path as the Back button instead of leaving the
    // screen directly.
    BackHandler(true, closeScreen)
    // The wording depends on attempted. After a save attempt, closing drops the proposal but keeps
    // whatever that save already recorded, so the warning differs from the one for plain unsaved
    // edits.
    if (discard) AlertDialog(
        onDismissRequest = { session.action("inventorySetup.keepEditing"); discard = false },
        confirmButton = { TextButton(onClick = { session.action(if (state.attempted) "inventorySetup.closePending" else "inventorySetup.discard"); onBack() }) { Text(if (state.attempted) "Close before checking this save?" else "Discard Setup changes?") } },
        dismissButton = { TextButton(onClick = { session.action("inventorySetup.keepEditing"); discard = false }) { Text("Keep editing") } },
        title = { Text(if (state.attempted) "Close before checking this save?" else "Discard Setup changes?") },
        text = { Text(if (state.attempted) "Retry to check the result of this save. Closing discards the proposal; any Setup change already recorded in the Inventory remains." else "The Inventory keeps its saved Setup and Items.") },
    )
    // Review needs a loaded draft and shows while no review exists. Once a review is set, the same
    // action slot shows Save instead.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Setup") },
                navigationIcon = { Button(onClick = closeScreen) { Text("Back") } },
                actions = {
                    if (state.review == null) TextButton(onClick = onReview, enabled = !state.busy && state.draft != null) { Text("Review") }
                    else TextButton(onClick = onSave, enabled = !state.busy) { Text("Save") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.saved) Text("Setup saved")
            val draft = state.draft
            // Without a draft, only Load is shown. With a review, the let block ends in a Unit
            // call and so never yields null; the run branch therefore runs only when review is
            // null. In review, Repair works only before a save attempt. After an attempt, Keep
            // editing is replaced by a retry hint.
            if (draft == null) TextButton(onClick = onLoad, enabled = !state.busy) { Text("Load") }
            else state.review?.let { review -> Text("Review the current and proposed definitions and rules before saving."); if (review.requiresRepair) Text("These changes affect existing Items. Resolve their Details and File in locations before saving. Your current Setup and Items are unchanged."); if (review.requiresRepair) OutlinedButton(onRepair, enabled = !state.busy && !state.attempted, modifier = Modifier.testTag("setup.repair")) { Text("Repair") }; if (state.attempted) Text("Retry this save to recover its result before editing the proposal.") else TextButton(onKeepEditing, enabled = !state.busy) { Text("Keep editing") }; Text("Current Setup", style = MaterialTheme.typography.titleLarge); SetupSummary(review.before); Text("Proposed Setup", style = MaterialTheme.typography.titleLarge); SetupSummary(review.after) } ?: run {
                Text("Changes belong to this Inventory. Existing Items are checked before a Setup change can be saved.")
                // Library and Replace are disabled while the draft is dirty, so either one starts
                // only from an unedited draft.
                OutlinedButton(onClick = onLibrary, enabled = !state.busy && !state.dirty) { Text("Library") }
                OutlinedButton(onReplace, enabled = !state.busy && !state.dirty, modifier = Modifier.testTag("setup.replace")) { Text("Replace") }
                // Fields are editable only when not busy; each edit reaches the view model as a
                // whole new draft through onChange.
                SetupFields(draft, !state.busy, onChange)
            }
        }
    }
}

/**
 * Read-only rendering, used for both the before and after Setups of a review.
 */
@Composable fun SetupSummary(setup: Setup) {
    // The listing follows kindOrder. getValue throws if an ordered id or a Selected containment id
    // has no entry in kinds. An icon id that setupIconLabels does not map is shown as "Custom
    // icon". Retired takes precedence over Recommended in the suffix. A Choice option's retired
    // flag is compared with true, so null counts as not retired. The initial unit is looked up by
    // the detail's definition id, not the kind id.
    setup.metadata.kindOrder.forEach { id -> val kind = setup.kinds.getValue(id); Text(kind.label, style = MaterialTheme.typography.titleMedium); Text("Icon: ${(setup.metadata.icons[id] ?: "").let { setupIconLabels[it] ?: "Custom icon" }}"); Text(if (kind.root) "May be Filed in the Inventory root" else "Must be Filed in another Item"); Text(when (val containment = kind.contains) { Containment.AnyKind -> "Can hold every current and future Kind"; is Containment.Selected -> if (containment.kinds.isEmpty()) "Cannot hold Filed-in Items" else "Can hold: ${containment.kinds.joinToString { setup.kinds.getValue(it).label }}" }); kind.details.forEach { definition -> Text("${definition.label} · ${definition.control.label}${when { definition.retired -> " · Retired"; definition.recommended -> " · Recommended"; else -> " · Optional" }}"); when (val control = definition.control) { is com.norsarix.reconciliation.DefinitionControl.Number -> Text("Quantity: ${control.quantity?.wireName ?: "Unitless"}; initial unit: ${setup.metadata.initialUnits[definition.id] ?: "Unitless"}"); is com.norsarix.reconciliation.DefinitionControl.Choice -> Text("Choices: ${control.options.joinToString { it.label + if (it.retired == true) " (retired)" else "" }}"); DefinitionControl.Text, DefinitionControl.Date, DefinitionControl.Boolean -> Unit } }; HorizontalDivider() }
}

// Presets that can replace this Inventory's Setup; choosing one opens its correction review.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReplacementSetupPicker(state: InventorySetupState, onChoose: (String) -> Unit, onCancel: () -> Unit) {
    // Back is enabled only when not busy, so system back cannot cancel the picker while a request
    // is running.
    BackHandler(enabled = !state.busy, onBack = onCancel)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Replace Setup") },
                navigationIcon = { TextButton(onClick = onCancel, enabled = !state.busy) { Text("Cancel") } },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Text("Existing Items are checked against the chosen Setup before anything changes.")
            // The empty message is suppressed while busy, so during a request an empty list shows
            // only the progress bar.
            if (state.replacementPresets.isEmpty() && !state.busy) Text("No preset can replace this Setup.")
            // Each button's test tag includes the preset id, so tests can target a specific
            // preset.
            state.replacementPresets.forEach { preset ->
                OutlinedButton(onClick = { onChoose(preset.id) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().testTag("setup.replacement.${preset.id}")) {
                    // The count is the number of Kinds the preset defines.
                    Text("${preset.label} · ${preset.kinds.size} Kinds")
                }
            }
        }
    }
}
