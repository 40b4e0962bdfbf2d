/*
 * Renders a multi-step form for creating an inventory, with the draft's current step deciding
 * which body is shown and every edit sent to the view model. Inputs are locked while a save runs
 * or while a creation request is pending. The name field always sits above the step body. On wide
 * screens the body and its actions scroll in one column beside a summary panel. On narrow screens
 * the actions are pinned in a Scaffold bottom bar under a title bar.
 */
package com.norsarix.app.ui.inventories

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.PresetKind
import com.norsarix.app.data.model.SetupPreset
import com.norsarix.app.data.repository.InventoryCatalogState

/**
 * The opt-in is needed because the narrow layout uses the Material3 TopAppBar, which is marked
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryCreationScreen(
    vm: InventoryPickerViewModel,
    draft: InventoryEditor,
    state: InventoryCatalogState,
) {
    // Pending means the state holds a pendingCreation. While it is set, every input is disabled,
    // but the Review save button stays enabled so the request can be resent.
    val pending = state.pendingCreation != null
    val editable = !state.saving && !pending
    val preset = draft.preset
    // With no preset chosen this list is empty, so the Categories and Containers steps show only
    // their heading text.
    val kinds = preset?.kinds.orEmpty()
    // Back steps through the creation history until the request has been submitted.
    val back = remember(state, draft, pending, vm) {
        {
            // While a save is running, back is consumed and does nothing, so the editor cannot be
            // closed mid-save.
            if (!state.saving) {
                // For example, with two history entries and no pending request, back goes one step
                // back. With a pending request it closes the editor, whatever the history holds.
                if (draft.history.isNotEmpty() && !pending) vm.backCreation() else vm.dismissEditor()
            }
        }
    }

    // The back lambda is re-created whenever state, draft or pending changes, so the handler
    // always checks current values rather than the ones from an earlier composition.
    BackHandler(onBack = back)
    Surface(modifier = Modifier.fillMaxSize().testTag("setups.creation")) {
        // maxWidth from these constraints picks the layout below. The padding here keeps content
        // clear of the horizontal and top system bars and the keyboard.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top))
                .imePadding(),
        ) {
            // The step content is built once as a lambda so both layouts render the same name
            // field and step body; only one branch invokes it.
            val content = @Composable {
                CreationIntro(
                    draft = draft,
                    enabled = editable,
                    onStart = remember(vm) { { name -> vm.setName(name) } },
                )
                when (draft.step) {
                    CreationStep.Choose -> SetupChoices(editable, draft, vm)
                    CreationStep.Categories -> CategoryChoices(draft, kinds, editable, vm)
                    CreationStep.Containers -> ContainerChoices(draft, kinds, editable, vm)
                    // Preview renders nothing if the draft has no preset.
                    CreationStep.Preview -> draft.preset?.let { SetupPreview(it, editable, vm) }
                    // The Review form replaces the whole draft: updateDraft receives an updater
                    // that ignores the current value and returns the edited copy.
                    CreationStep.Review -> InventoryEditForm(
                        draft = draft,
                        template = draft.preset,
                        state = state,
                        submitted = pending,
                        onDraftChange = remember(vm) { { next -> vm.updateDraft { next } } },
                        onBack = remember(vm) { { vm.backCreation() } },
                        onSave = remember(vm) { { vm.save() } },
                    )
                }
            }
            // At 600dp or wider the step content gets a side panel. Below that, a Scaffold with a
            // title bar and bottom actions is used. In the wide layout CreationActions follows the
            // step content.
            if (maxWidth >= 600.dp) {
                // Wide layout: the step column and the 260dp status panel share the row with 16dp
                // between them.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding()
                        .imePadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // weight(1f) gives this column whatever width the panel and spacing leave. The
                    // scroll covers both the content and the actions, so the buttons can scroll
                    // off screen.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(4.dp)
                    ) {
                        content()
                        CreationActions(vm, draft, state)
                    }
                    // The panel is left out on the Preview step, which already lists the preset's
                    // categories itself.
                    if (draft.step != CreationStep.Preview) CompoundTreeStatus(
                        draft = draft,
                        template = draft.preset,
                        modifier = Modifier.width(260.dp).fillMaxHeight(),
                    )
                }
            } else {
                // Narrow layout: the Scaffold padding keeps the scrolling content between the
                // title bar and the pinned action bar.
                Scaffold(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
                    topBar = { Surface { TopAppBar(title = { Text(draft.step.title) }) } },
                    bottomBar = { CreationActions(vm, draft, state) },
                ) { padding ->
                    Column(
                        modifier = Modifier
                            .padding(padding)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) { content() }
                }
            }
        }
    }
}

@Composable
private fun CreationActions(vm: InventoryPickerViewModel, draft: InventoryEditor, state: InventoryCatalogState) {
    val pending = state.pendingCreation != null
    val editable = !state.saving && !pending
    Surface(tonalElevation = 3.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when (draft.step) {
                // Skipping needs a non-blank name, as saving does. A name of only spaces keeps the
                // button disabled.
                CreationStep.Choose -> TextButton(
                    remember(vm) { { vm.skipSetup() } },
                    Modifier.fillMaxWidth().testTag("setups.skip"),
                    enabled = editable && draft.name.isNotBlank(),
                ) { Text("Skip to inventory details") }
                // Preview has two exits: use the setup as it is, or customize its categories.
                CreationStep.Preview -> {
                    Button(
                        remember(vm) { { vm.useSetup() } },
                        Modifier.fillMaxWidth().testTag("setups.use"),
                        enabled = editable,
                    ) { Text("Use this setup") }
                    OutlinedButton(
                        remember(vm) { { vm.customize() } },
                        Modifier.fillMaxWidth().testTag("setups.customize"),
                        enabled = editable,
                    ) { Text("Customize") }
                }
                // Continue needs at least one retained category key. Because catch-all rows can't
                // be unchecked, a retained catch-all usually keeps this enabled.
                CreationStep.Categories, CreationStep.Containers -> Button(
                    remember(vm) { { vm.continueCreation() } },
                    Modifier.fillMaxWidth().testTag("setups.continue"),
                    enabled = editable && draft.retained.isNotEmpty(),
                ) { Text("Continue") }
                // This button ignores pending, so after a failed or unfinished request it stays
                // enabled whenever no save is running and the name is not blank.
                CreationStep.Review -> Button(
                    remember(vm) { { vm.save() } },
                    Modifier.fillMaxWidth().testTag("inventories.save"),
                    enabled = !state.saving && draft.name.isNotBlank(),
                ) {
                    Text(
                        when {
                            state.saving -> "Saving…"
                            pending || state.pendingCreation != null -> "Try again"
                            else -> "Save inventory"
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun SetupChoice(label: String, checked: Boolean, enabled: Boolean, tag: String, onClick: () -> Unit) {
    // The whole card is the click target. The checkbox has no change handler, so it only shows the
    // checked state and taps go to the card's onClick.
    OutlinedCard(onClick, Modifier.fillMaxWidth().testTag(tag), enabled = enabled) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
            Text(label, modifier = Modifier.weight(1f).padding(start = 12.dp))
        }
    }
}

// The name comes first; every step below it belongs to this Inventory.
@Composable
private fun CreationIntro(draft: InventoryEditor, enabled: Boolean, onStart: (String) -> Unit) {
    // Every keystroke goes to onStart, which sets the name on the view model. The field is
    // disabled while the screen is not editable.
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("New Inventory", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = draft.name,
            onValueChange = onStart,
            modifier = Modifier.fillMaxWidth().testTag("setups.name"),
            enabled = enabled,
            label = { Text("Inventory name") },
            singleLine = true,
        )
    }
}

@Composable
private fun SetupChoices(editable: Boolean, draft: InventoryEditor, vm: InventoryPickerViewModel) {
    // Presets come from the view model's state flow, collected here, not from the state parameter
    // the screen received.
    val presets = vm.state.collectAsState().value.presets
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Start from a setup. You can change its categories before saving.")
        if (presets.isEmpty()) Text("No setups are available.")
        // A preset row is checked when its id equals the draft's preset id. Tags embed the id so
        // each row can be found in tests.
        presets.forEach { preset ->
            SetupChoice(preset.label, draft.preset?.id == preset.id, editable, "setups.preset.${preset.id}") { vm.choosePreset(preset.id) }
        }
    }
}

@Composable
private fun CategoryChoices(draft: InventoryEditor, kinds: List<PresetKind>, editable: Boolean, vm: InventoryPickerViewModel) {
    // Rows are checked by membership in draft.retained. Catch-all rows are always disabled, so
    // toggleKind is never called for them from here.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Keep the categories this Inventory needs.")
        // A catch-all category is always kept.
        kinds.forEach { kind ->
            SetupChoice(kind.label, kind.key in draft.retained, editable && !kind.isCatchAll, "setups.kind.${kind.key}") { vm.toggleKind(kind.key) }
        }
    }
}

@Composable
private fun ContainerChoices(draft: InventoryEditor, kinds: List<PresetKind>, editable: Boolean, vm: InventoryPickerViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Choose which categories can hold other Items.")
        // Only retained categories are offered as containers. For example, with kinds a, b and c
        // and retained {a, c}, two rows appear, each checked if its key is in draft.containers.
        kinds.filter { it.key in draft.retained }.forEach { kind ->
            SetupChoice(kind.label, kind.key in draft.containers, editable, "setups.container.${kind.key}") { vm.toggleContainer(kind.key) }
        }
    }
}

@Composable
private fun SetupPreview(preset: SetupPreset, editable: Boolean, vm: InventoryPickerViewModel) {
    Column(Modifier.testTag("setups.preview"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(preset.label, style = MaterialTheme.typography.titleMedium)
        // Lists every category of the preset, marked by the preset's own canContain flag rather
        // than by the draft's container choices.
        preset.kinds.forEach { kind ->
            Text(if (kind.canContain) "${kind.label} · holds Items" else kind.label)
        }
        if (!editable) Text("This setup can't be changed while the Inventory is being created.")
    }
}

@Composable
private fun InventoryEditForm(
    draft: InventoryEditor,
    template: SetupPreset?,
    state: InventoryCatalogState,
    submitted: Boolean,
    onDraftChange: (InventoryEditor) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    // Editable is derived from the submitted flag passed in, which the screen sets from pending.
    val editable = !state.saving && !submitted
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Shows "None" when the draft has no setup template.
        Text("Setup: ${template?.label ?: "None"}", modifier = Modifier.testTag("setups.review.setup"))
        // Cloud is offered only when it is available; Local always is.
        InventoryStorage.entries.filter { it == InventoryStorage.Local || state.cloudCreationAvailable }.forEach { storage ->
            SetupChoice(storage.heading, draft.storage == storage, editable, "setups.storage.${storage.wire}") { onDraftChange(draft.copy(storage = storage)) }
        }
        // Any mutation error from the state is shown in the error color above the buttons.
        state.mutationError?.let { Text(it.displayMessage, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("setups.review.error")) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Back needs creation history; with an empty history it stays disabled even when
            // editable.
            OutlinedButton(onClick = onBack, enabled = editable && draft.history.isNotEmpty()) { Text("Back") }
            // Like the bottom save button, this ignores submitted, so it allows resending a
            // pending request.
            Button(onClick = onSave, enabled = !state.saving && draft.name.isNotBlank(), modifier = Modifier.testTag("setups.review.save")) {
                Text(if (state.saving) "Saving…" else "Save inventory")
            }
        }
    }
}

// Wide layouts show which categories the Inventory keeps and which of them hold Items.
@Composable
private fun CompoundTreeStatus(draft: InventoryEditor, template: SetupPreset?, modifier: Modifier) {
    // The summary uses the draft's retained and containers sets, so it reflects the user's edits,
    // unlike the preview, which shows the preset as defined.
    OutlinedCard(modifier) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Falls back to a default heading while the name is blank.
            Text(draft.name.ifBlank { "New Inventory" }, style = MaterialTheme.typography.titleMedium)
            if (template == null) Text("No setup chosen")
            template?.kinds?.filter { it.key in draft.retained }?.forEach { kind ->
                Text(if (kind.key in draft.containers) "${kind.label} · holds Items" else kind.label, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
