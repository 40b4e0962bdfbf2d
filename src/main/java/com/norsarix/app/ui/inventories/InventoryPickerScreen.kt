/*
 * Renders the Inventory picker: a list of Inventories grouped by storage, plus dialogs for
 * renaming an Inventory and for copying one to the device, or a full creation screen in place of
 * the list. Three view model flows drive it: `state` holds the catalog, loading, saving and error
 * flags, `editor` holds the draft being edited, and `cloneReview` holds the id of the Inventory
 * whose copy is under review. User actions call view model methods, and the flows they update
 * recompose this screen. The three action classes at the end wrap a single view model or callback
 * call as a `() -> Unit` object.
 */
package com.norsarix.app.ui.inventories

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.repository.InventoryCatalogProblem
import com.norsarix.app.data.repository.InventoryCatalogState
import com.norsarix.app.session.getSession

/**
 * A null `onBack` marks this screen as the root, with no Back icon. A null `onSettings` or
 * `onRecoverConnection` hides the settings button or the recover button, and `onConnect` is handed
 * unchanged to each row's card content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryPickerScreen(
    viewModel: InventoryPickerViewModel,
    onBack: (() -> Unit)?,
    onSelected: () -> Unit,
    onSettings: (() -> Unit)? = null,
    onConnect: ((String) -> Unit)? = null,
    onRecoverConnection: (() -> Unit)? = null,
) {
    // Without a Back action, this screen registers itself as the `inventories` route.
    LaunchedEffect(onBack == null) {
        // The effect is keyed on whether `onBack` is null, so it runs on first composition and
        // again only if that nullness changes, not on every recomposition.
        if (onBack == null) getSession().navigation("inventories", emptyMap(), listOf("inventories"))
    }

    // Each emission of these flows recomposes the whole screen, so the list and any open dialogs
    // always reflect the latest view model values.
    val state by viewModel.state.collectAsState()
    val editor by viewModel.editor.collectAsState()
    // Holds the id of the Inventory being reviewed for copying, or null when no copy dialog should
    // show.
    val cloneReview by viewModel.cloneReview.collectAsState()
    // Creating a new Inventory (a draft without an id) uses a full screen instead of a dialog.
    editor?.takeIf { it.inventoryId == null }?.let { creation ->
        InventoryCreationScreen(viewModel, creation, state)
        // Returning here skips the Scaffold and both dialogs. Without it, a creation draft would
        // also match `editor?.let` below and open the rename dialog on top.
        return
    }
    // Rows and the recover button need a settled catalog. For example, loading=false, saving=true
    // and error=null gives false, and so does any load error.
    val enabled = !state.loading && !state.saving && state.error == null
    // The empty handler is registered only while saving. At other times Back falls through to any
    // handler further out.
    BackHandler(enabled = state.saving) {}
    // While a save is in flight, Back is swallowed.
    Scaffold(
        modifier = Modifier.testTag("inventories.screen"),
        topBar = {
            TopAppBar(
                title = { PickerTitle() },
                navigationIcon = { PickerNavigationIcon(onBack, state) },
                actions = { PickerActions(onSettings, viewModel, state) },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) { RecoverConnectionBar(onRecoverConnection, enabled, viewModel, state) }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("inventories.list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The spinner is not exclusive: rows from `state.inventories` are still emitted below
            // it, so a reload can show the spinner above the old list.
            if (state.loading) item { LoadingItem() }

            // A load error adds a Retry item, and `enabled` being false greys out any rows still
            // listed.
            state.error?.let { item { ErrorItem(it, viewModel) } }

            // The empty message waits until loading has ended and no error is set, so a list that
            // is still loading or has failed is not reported as empty.
            if (!state.loading && state.error == null && state.inventories.isEmpty()) {
                item { EmptyItem() }
            }

            // While the editor is open, its dialog shows the mutation error instead.
            if (editor == null) state.mutationError?.let { item { MutationErrorItem(it) } }

            (InventoryStorage.entries + listOf(null)).forEach { storage ->
                val group = state.inventories.filter { it.storage == storage }
                // The storage entries are walked in declaration order, followed by null. Because
                // each Inventory's storage is either one of those entries or null, every Inventory
                // falls into exactly one group. A header is emitted only for a non-empty group
                // with a real storage.
                if (group.isNotEmpty() && storage != null) {
                    item(key = "group.${storage.wire}") { StorageHeader(storage) }
                }
                // Inventories without a storage are listed last, without a header.
                items(group, key = { it.id }) { inventory ->
                    InventoryRow(inventory, viewModel, onSelected, enabled, state, storage, onConnect)
                }
            }
        }
    }

    // The dialog stays open as long as `cloneReview` holds an id. Dismissing and Cancel both call
    // `closeClone` with that id, and Confirm passes `onSelected` on to the view model. If `editor`
    // is null, a mutation error appears both here and in the list.
    cloneReview?.let { inventoryId ->
        AlertDialog(
            onDismissRequest = { viewModel.closeClone(inventoryId) },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmClone(inventoryId, onSelected) }, modifier = Modifier.testTag("inventories.clone.confirm"), enabled = !state.saving) {
                    // While saving, the label reads "Copying…" in either mode. Otherwise the
                    // label, the title and the Cancel text change together depending on whether
                    // `pendingClone` is set.
                    CloneConfirmLabel(state)
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.closeClone(inventoryId) }, modifier = Modifier.testTag("inventories.clone.cancel"), enabled = !state.saving) { CloneCancelLabel(state) }
            },
            title = { Text(if (state.pendingClone == null) "Copy to this device?" else "Recover local copy") }, text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The name is looked up in the current list, so if the id is no longer listed,
                    // the heading line is simply omitted.
                    state.inventories.firstOrNull { it.id == inventoryId }?.let { Text(it.name, style = MaterialTheme.typography.titleMedium) }
                    Text("Create an independent Inventory on this device, including its Items and Photos. The cloud original stays in the cloud. Changes to either copy won't change the other.")
                    Text("This local copy is excluded from device backup. Uninstalling Inventor or losing this device loses the local copy.")
                    state.mutationError?.let { Text(it.displayMessage, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }

    // Renames an existing Inventory; creation is handled by the branch above.
    editor?.let { draft ->
        AlertDialog(
            onDismissRequest = viewModel::dismissEditor,
            confirmButton = {
                TextButton(onClick = viewModel::save, modifier = Modifier.testTag("inventories.save"), enabled = draft.name.isNotBlank() && !state.saving) {
                    // Save stays disabled for a blank or whitespace-only name and while a save is
                    // running, so a second save cannot be started mid-flight.
                    SaveLabel(state)
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissEditor, enabled = !state.saving) { CancelLabel() } },
            title = { EditorTitle() },
            text = {
                // A failed save shows its error below the field.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field's value comes from the draft, and each keystroke goes through
                    // `setName`, so the typed text lives in the view model rather than in local
                    // state.
                    OutlinedTextField(
                        value = draft.name, onValueChange = viewModel::setName,
                        modifier = Modifier.fillMaxWidth().testTag("inventories.name"), enabled = !state.saving, label = { NameLabel() }, singleLine = true,
                    )
                    // This error is the same `mutationError` the list hides while `editor` is
                    // non-null.
                    state.mutationError?.let { Text(it.displayMessage, modifier = Modifier.testTag("inventories.saveError"), color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}

@Composable
private fun PickerTitle() = Text("Inventories")

@Composable
private fun PickerNavigationIcon(onBack: (() -> Unit)?, state: InventoryCatalogState) {
    // Disabling the icon while saving matches the BackHandler above, so neither route leaves the
    // screen mid-save.
    if (onBack != null) IconButton(onClick = onBack, enabled = !state.saving, modifier = Modifier.testTag("inventories.back")) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
private fun PickerActions(onSettings: (() -> Unit)?, viewModel: InventoryPickerViewModel, state: InventoryCatalogState) {
    // Create is blocked during loading and saving but not by a load error, unlike the rows, which
    // also need `state.error == null`.
    IconButton(onClick = viewModel::create, enabled = !state.loading && !state.saving, modifier = Modifier.testTag("inventories.create")) {
        Icon(Icons.Default.Add, contentDescription = "Create Inventory")
    }
    // Settings ignores loading and saving and stays clickable at all times.
    if (onSettings != null) IconButton(onClick = onSettings, modifier = Modifier.testTag("inventories.settings")) {
        Icon(Icons.Default.Settings, contentDescription = "Settings")
    }
}

// Offered only while a connection is pending.
@Composable
private fun RecoverConnectionBar(onRecoverConnection: (() -> Unit)?, enabled: Boolean, viewModel: InventoryPickerViewModel, state: InventoryCatalogState) {
    // With no callback the button is not drawn, though the bottom bar's Surface is still composed
    // around nothing.
    if (onRecoverConnection == null) return
    Button(
        onClick = onRecoverConnection,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("inventories.connection.recover"),
    ) { Text("Resume Inventory connection") }
}

@Composable
private fun LoadingItem() =
    Box(Modifier.fillMaxWidth().testTag("inventories.loading"), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

@Composable
private fun ErrorItem(problem: InventoryCatalogProblem, viewModel: InventoryPickerViewModel) {
    Column(Modifier.testTag("inventories.error"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(problem.displayMessage, color = MaterialTheme.colorScheme.error)
        // Retry calls `refresh`, which is the only recovery this item offers from a load failure.
        TextButton(onClick = viewModel::refresh, modifier = Modifier.testTag("inventories.retry")) { Text("Retry") }
    }
}

@Composable
private fun EmptyItem() = Text("No Inventories yet. Create one to start.", modifier = Modifier.testTag("inventories.empty"))

@Composable
private fun MutationErrorItem(problem: InventoryCatalogProblem) =
    Text(problem.displayMessage, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("inventories.mutationError"))

@Composable
private fun StorageHeader(storage: InventoryStorage) =
    Text(storage.heading, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("inventories.group.${storage.wire}"))

@Composable
private fun InventoryRow(
    inventory: Inventory,
    viewModel: InventoryPickerViewModel,
    onSelected: () -> Unit,
    enabled: Boolean,
    state: InventoryCatalogState,
    storage: InventoryStorage?,
    onConnect: ((String) -> Unit)?,
) {
    // The card content is built before the card and then invoked inside the card's column scope
    // through `content(this)`. The last argument flags the row whose id matches the current
    // selection.
    val content = InventoryPickerCardContent(storage, inventory, viewModel, enabled, onConnect, state.selected?.id == inventory.id)
    // Clicking passes both the id and `onSelected` to `select`, which decides when the callback
    // runs.
    OutlinedCard(
        onClick = { viewModel.select(inventory.id, onSelected) },
        modifier = Modifier.fillMaxWidth().testTag("inventories.row.${inventory.id}"),
        enabled = enabled,
    ) { content(this) }
}

@Composable
private fun CloneConfirmLabel(state: InventoryCatalogState) =
    Text(if (state.saving) "Copying…" else if (state.pendingClone == null) "Copy to this device" else "Recover copy")

/**
 * In recovery mode the dismiss action reads "Later", but it still calls `closeClone` like Cancel.
 */
@Composable
private fun CloneCancelLabel(state: InventoryCatalogState) = Text(if (state.pendingClone == null) "Cancel" else "Later")

@Composable
private fun SaveLabel(state: InventoryCatalogState) = Text(if (state.saving) "Saving…" else "Save")

@Composable
private fun CancelLabel() = Text("Cancel")

@Composable
private fun EditorTitle() = Text("Rename Inventory")

@Composable
private fun NameLabel() = Text("Name")

/**
 * Implements the function type `() -> Unit`, so an instance can be passed wherever a plain click
 * callback is expected. It holds the whole Inventory and forwards it to `rename`.
 */
internal class InventoryRenameAction(private val viewModel: InventoryPickerViewModel, private val inventory: Inventory) : () -> Unit {
    override fun invoke() = viewModel.rename(inventory)
}

/**
 * Forwards only the id, to `reviewClone`, which sets up the copy dialog through `cloneReview`.
 */
internal class InventoryCloneAction(private val viewModel: InventoryPickerViewModel, private val inventory: Inventory) : () -> Unit {
    override fun invoke() = viewModel.reviewClone(inventory.id)
}

/**
 * Binds one Inventory's id to the caller's `onConnect` callback, so the resulting object takes no
 * arguments.
 */
internal class InventoryConnectAction(private val onConnect: (String) -> Unit, private val inventory: Inventory) : () -> Unit {
    override fun invoke() = onConnect(inventory.id)
}
