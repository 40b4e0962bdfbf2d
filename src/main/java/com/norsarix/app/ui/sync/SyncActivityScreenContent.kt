/*
 * Renders the sync activity list and the values an action carried, and lets a withdrawn action be
 * replaced by a new one. The list reads a SyncActivityState and shares its failure, history,
 * review and draft holders with the caller, which owns them; confirmAction fills review or its
 * error holder from a coroutine. A draft's Replace button starts a replacement. ReplacementEditor
 * then builds a body with fresh ids through replacementBody, changes it only through the
 * copy-based with* helpers, and hands the action id and body to onSave once replacementReady
 * allows. IntentValues, used by the editor, turns an intent body into readable lines against a
 * CorrectionInventory.
 */
package com.norsarix.app.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.app.ai.RetainedPhoto
import com.norsarix.app.session.getSession
import com.norsarix.app.ui.correction.CorrectionIntentValues
import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.app.ui.correction.CorrectionOperation
import com.norsarix.app.ui.correction.CorrectionState
import com.norsarix.app.ui.userFacingError
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.ChoiceOption
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.KindId
import com.norsarix.storage.Store
import com.norsarix.sync.SyncPhase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null phase is the only case whose text depends on cloud; each other phase has one fixed
 * message. The when has no else, so a new SyncPhase value will not compile until it gets a text
 * here.
 */
private fun syncPhaseText(phase: SyncPhase?, cloud: Boolean): String = when (phase) {
    null -> if (cloud) {
        "Your changes are saved on this Client."
    } else {
        "This Inventory is kept on this Client."
    }
    SyncPhase.UpToDate -> "Up to date"
    SyncPhase.WaitingForHistory ->
        "Waiting for earlier changes or Photos. Your local work is saved; try syncing again."
    SyncPhase.Offline ->
        "Cloud is unavailable. Local work and pending changes are saved."
    SyncPhase.SignInRequired ->
        "Sign in again to resume cloud sync. Local work is still available."
    SyncPhase.PersonDeleted ->
        "This Person was deleted. Cloud work has stopped."
    SyncPhase.Failed ->
        "Sync is incomplete. Your pending changes are saved; try again."
    SyncPhase.WaitingForUpdate ->
        "Update Inventor to continue syncing this Inventory. Your local work is saved."
}

/**
 * The activity list under the top bar: the sync phase, errors, the notices (dismissed ones only
 * with the history shown) and the withdrawn actions that can be replaced.
 */
@Composable
internal fun SyncActivityScreenContent(
    state: SyncActivityState,
    correctionState: CorrectionState,
    viewModel: SyncActivityViewModel,
    inventory: CorrectionInventory?,
    padding: PaddingValues,
    scope: CoroutineScope,
    failure: MutableState<String?>,
    includeDismissed: MutableState<Boolean>,
    review: MutableState<SyncCancellationReview?>,
    draft: MutableState<SyncReplacementDraft?>,
) {
    // Passed down so handlers created inside the notice cards read the newest state when they run,
    // not the state captured when they were first composed.
    val current = rememberUpdatedState(state)
    // Hidden notices are left out unless the history box is ticked: with three notices, one of
    // them hidden, and the box clear, two cards are shown.
    val notices = state.activity.filter { includeDismissed.value || !it.hidden }
    LazyColumn(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(syncPhaseText(state.phase, state.cloud))
                // Only cloud Inventories get a manual sync, and the button is disabled while the
                // state is busy.
                if (state.cloud) Button(onClick = viewModel::synchronize, enabled = !state.busy) { Text("Sync now") }
                // Up to three error lines, in this order: the activity's own error, the screen's
                // local failure such as a failed review, and the correction error; null ones are
                // skipped.
                listOfNotNull(state.error, failure.value, correctionState.error).forEach {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Writes straight into the caller's holder, so the filter above recomputes on
                    // the next composition.
                    Checkbox(includeDismissed.value, { includeDismissed.value = it }, Modifier.testTag("sync.history"))
                    Text("Show dismissed")
                }
                // Counts only the notices left after the filter, so hidden ones with the history
                // clear do not stop this message.
                if (notices.isEmpty() && state.drafts.isEmpty()) Text("No changes need review.")
            }
        }
        // Keys are the operation ids, which the lazy list requires to be unique; they let each
        // card keep its place and state as notices come and go.
        items(notices, key = { it.operationId }) { notice ->
            Card(Modifier.padding(horizontal = 16.dp).testTag("sync.notice:${notice.operationId}")) {
                SyncActivityNoticeContent(notice, inventory, viewModel, scope, current, review, failure)
            }
        }
        // Withdrawn actions follow the notices, keyed by cancelId, which must be unique in the
        // same way.
        items(state.drafts, key = { it.cancelId }) { saved ->
            Card(Modifier.padding(horizontal = 16.dp).testTag("sync.draft:${saved.cancelId}")) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(saved.intent.title, style = MaterialTheme.typography.titleMedium)
                    Text("Withdrawn. Review its values to save a new action.")
                    // remember(saved) keeps one ReplacementStart handler per draft value, so
                    // recomposition reuses it and a changed draft gets a new one; the button is
                    // disabled while the state is busy.
                    TextButton(onClick = remember(saved) { ReplacementStart(saved, viewModel, draft) }, enabled = !state.busy) {
                        Text("Replace")
                    }
                }
            }
        }
    }
}

/** Undo hides the notice from the activity (it shows again with the history). */
internal fun undoAction(model: SyncActivityViewModel, notice: SyncActivityNotice): () -> Unit =
    { model.dismiss(notice.operationId) }

/** Reviews what withdrawing the notice's change would affect; the review opens the confirmation. */
internal fun confirmAction(
    scope: CoroutineScope,
    model: SyncActivityViewModel,
    notice: SyncActivityNotice,
    review: MutableState<SyncCancellationReview?>,
    reviewError: MutableState<String?>,
): () -> Unit = {
    scope.launch {
        // Cleared first so a message from an earlier failed review does not stay next to a new
        // attempt.
        reviewError.value = null
        try {
            // review is set only when model.review returns; a throw leaves its previous value in
            // place.
            review.value = model.review(notice.operationId)
        } catch (cancelled: CancellationException) {
            // Cancellation of the launched coroutine is passed on instead of being shown as a
            // failure.
            throw cancelled
        } catch (error: Exception) {
            // Any other exception becomes a message in reviewError rather than escaping the
            // coroutine.
            reviewError.value = userFacingError(error.message, "Couldn't review this change. Try again.")
        }
    }
}

/**
 * Lists the values an operation carried, resolving ids to names through the Inventory. Correction
 * bodies go to CorrectionIntentValues; RelationshipIntentValues and the when below handle the
 * rest.
 */
@Composable
fun IntentValues(operation: SyncOperation, inventory: CorrectionInventory) {
    val body = operation.body
    // Corrections and relationship intents are rendered by their own value views.
    val correction = body as? SyncIntentBody.Correction
    // This is no early return: RelationshipIntentValues and the when below still run for a
    // correction, and the when's Correction branch draws nothing. Sequence, observed revision and
    // logical time are turned into text through toULong, so they print as unsigned decimals.
    if (correction != null) {
        CorrectionIntentValues(
            CorrectionOperation(
                version = operation.version,
                id = operation.id,
                inventoryId = operation.inventoryId,
                replicaId = operation.replicaId,
                sequence = operation.sequence.toULong().toString(),
                observedRevision = operation.observedRevision.toULong().toString(),
                logicalTime = operation.logicalTime.toULong().toString(),
                requires = operation.requires,
                kind = correction.correctionKind,
                body = correction.correctionBody,
            ),
            inventory,
        )
    }
    // Called for every body type; for the types the when below maps to Unit, any value shown comes
    // from here or from the correction view above.
    RelationshipIntentValues(body, inventory)
    // Every body type is named with no else, and the types shown elsewhere or not at all map to
    // Unit.
    when (body) {
        is SyncIntentBody.Catalog -> CatalogValues(body.change, inventory)
        is SyncIntentBody.CreateItem -> ItemValues(operation, body.item, inventory)
        is SyncIntentBody.CreateAssociatedItem -> ItemValues(operation, body.item, inventory)
        is SyncIntentBody.EditItem -> {
            // An edit names its Item, then shows only the fields its patch carries.
            Text("Item: ${inventory.itemName(body.itemId)}")
            ChangeValues(operation, body.itemId, body.changes, inventory)
        }
        is SyncIntentBody.MoveItems -> {
            // One line per moved Item, then one for the destination.
            body.itemIds.forEach { itemId -> Text("Item: ${inventory.itemName(itemId)}") }
            Text("File in: ${inventory.itemName(body.destinationId)}")
        }
        is SyncIntentBody.DeleteItem -> {
            Text("Item: ${inventory.itemName(body.itemId)}")
            // The deleted Item comes first and is left out of targetIds here so it is not listed
            // twice: itemId a with targetIds [a, b, c] gives Item a, then Also deletes b and Also
            // deletes c.
            body.targetIds.filter { itemId -> itemId != body.itemId }.forEach { itemId ->
                Text("Also deletes: ${inventory.itemName(itemId)}")
            }
        }
        is SyncIntentBody.Detail,
        is SyncIntentBody.ConfigureSetup,
        is SyncIntentBody.Correction,
        is SyncIntentBody.CancelAction,
        is SyncIntentBody.SetPart,
        is SyncIntentBody.CreateAssociation,
        is SyncIntentBody.EditAssociation,
        is SyncIntentBody.UnlinkAssociation,
        is SyncIntentBody.Unsupported -> Unit
    }
}

/**
 * CreateOwner shows the new Owner's id as it was written, while every other change that names an
 * Owner resolves its id to a name through ownerName.
 */
@Composable
private fun CatalogValues(change: CatalogChange, inventory: CorrectionInventory) {
    when (change) {
        is CatalogChange.RenameInventory -> Text("Name: ${change.name}")
        is CatalogChange.CreateOwner -> {
            Text("Name: ${change.name}")
            Text("Owner ID: ${change.ownerId.value}")
        }
        is CatalogChange.RenameOwner -> {
            Text("Owner: ${inventory.ownerName(change.ownerId.value)}")
            Text("Name: ${change.name}")
        }
        is CatalogChange.LinkOwner -> Text("Owner: ${inventory.ownerName(change.ownerId.value)}")
        is CatalogChange.DefaultOwner -> Text("Owner: ${inventory.ownerName(change.ownerId.value)}")
        is CatalogChange.DeleteOwner -> Text("Owner: ${inventory.ownerName(change.ownerId.value)}")
    }
}

/**
 * The fields of a created Item in a fixed order, followed by its details and Photos.
 */
@Composable
private fun ItemValues(
    operation: SyncOperation,
    item: RetainedAddItem,
    inventory: CorrectionInventory
) {
    Text("Name: ${item.name}")
    Text("Description: ${item.description}")
    Text("File in: ${inventory.itemName(item.fileIn)}")
    // An Item that is part of nothing shows None; otherwise the id is resolved to a name.
    Text(
        "Part of: ${
            item.fields.partOf?.let { inventory.itemName(it) } ?: "None"
        }"
    )
    Text("Kind: ${inventory.kindName(item.kindId)}")
    Text("Owner: ${inventory.ownerName(item.ownerId)}")
    // The created Item's own Kind is passed, so detail definitions are looked up in that Kind
    // first.
    DetailValues(item.fields.details, item.kindId, inventory)
    // Photos are addressed by this operation's ids, not by the Item's.
    PhotoValues(operation, item.photos)
}

/**
 * Only fields present in the patch produce a line. fileIn and partOf go through valueOrAbsent, so
 * a patch that sets them to nothing still shows, partOf as None; the other fields use valueOrNull.
 */
@Composable
private fun ChangeValues(
    operation: SyncOperation,
    itemId: String,
    changes: SyncItemChanges,
    inventory: CorrectionInventory
) {
    changes.name.valueOrNull()?.let { Text("Name: $it") }
    changes.description.valueOrNull()?.let { Text("Description: $it") }
    changes.kindId.valueOrNull()?.let { Text("Kind: ${inventory.kindName(it)}") }
    changes.ownerId.valueOrNull()?.let { Text("Owner: ${inventory.ownerName(it)}") }
    changes.fileIn.valueOrAbsent()?.let { Text("File in: ${inventory.itemName(it.value)}") }
    changes.partOf.valueOrAbsent()?.let {
        Text("Part of: ${it.value?.let { id -> inventory.itemName(id) } ?: "None"}")
    }
    // The Item's current Kind in the Inventory is used, not a Kind this same patch may set; for an
    // Item that is no longer live the Kind is null and every Kind is searched.
    changes.details.valueOrNull()?.let { details ->
        val item = inventory.items[itemId]
        DetailValues(details, item?.kindId, inventory)
    }
    changes.photos.valueOrNull()?.let { PhotoValues(operation, it) }
}

@Composable
private fun DetailValues(
    details: List<RetainedItemDetail>,
    kindId: String?,
    inventory: CorrectionInventory
) {
    // Each detail becomes one line of label and value. The lookup in the Item's Kind needs exactly
    // one matching definition; with no Kind, an unknown Kind or no single match, it falls back to
    // the first match across all Kinds in the Setup's order.
    details.forEach { detail ->
        // Look in the item's own kind first, then in every kind of the setup.
        val definition = detail.definitionId?.let { id ->
            kindId?.let { currentKindId ->
                inventory.setup.kinds[KindId(currentKindId)]
                    ?.details
                    ?.singleOrNull { it.id.value == id }
            } ?: inventory.setup.kinds.values.asSequence().flatMap {
                it.details.asSequence()
            }.firstOrNull { it.id.value == id }
        }
        // Label order: the label saved with the detail, then the definition's, then a fixed
        // fallback.
        val label = detail.label ?: definition?.label ?: "Saved detail"
        // Number joins value and unit, then trims, so a missing unit leaves no trailing space: 12
        // with kg gives 12 kg, 12 with none gives 12.
        val value = when (val value = detail.value) {
            is RetainedDetailValue.Text -> value.text
            is RetainedDetailValue.Number ->
                "${value.decimal} ${value.unit.orEmpty()}".trim()
            is RetainedDetailValue.Date -> value.date
            is RetainedDetailValue.BooleanValue -> if (value.value) "Yes" else "No"
            is RetainedDetailValue.Choice -> {
                // A Choice definition supplies the options; only when there is no definition, or
                // its control is not a Choice, are the choices saved with the detail used, retired
                // flags included.
                val options = (definition?.control as? DefinitionControl.Choice)?.options
                    ?: detail.choices.orEmpty().map {
                        ChoiceOption(ChoiceId(it.id), it.label, it.retired)
                    }
                // A choice id that matches no option, or more than one, shows Saved choice.
                options.singleOrNull { it.id.value == value.choiceId }?.label ?: "Saved choice"
            }
        }
        Text("$label: $value")
    }
}

/**
 * One full-width image, 180 dp high, per Photo, loaded from a content URI built from the
 * operation's Inventory id, the operation id and the Photo id, in that order.
 */
@Composable
private fun PhotoValues(operation: SyncOperation, photos: List<RetainedPhoto>) {
    photos.forEach { photo ->
        AsyncImage(
            model = "content://com.norsarix.app.inventory-photos/" +
                "${operation.inventoryId}/${operation.id}/${photo.id}",
            contentDescription = "Original Photo",
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
        )
    }
}

/**
 * Omitted and a present null both come out as null, so callers treat a present null like a field
 * left out.
 */
private fun <T> SyncPatch<T>.valueOrNull(): T? = when (this) {
    SyncPatch.Omitted -> null
    is SyncPatch.Present -> value
}

/**
 * Wraps any present value, null included, so a caller can tell a field set to nothing from a field
 * left unchanged.
 */
private fun <T> SyncPatch<T>.valueOrAbsent(): SyncOptional<T>? = when (this) {
    SyncPatch.Omitted -> null
    is SyncPatch.Present -> SyncOptional(value)
}

/**
 * A labelled dropdown over id and title pairs. The button shows the title of the first pair whose
 * id equals selected, and a null id is an ordinary entry that matches a null selection; with no
 * match it reads No longer available. The label also builds the test tags.
 */
@Composable
fun Choice(
    label: String,
    selected: String?,
    choices: List<Pair<String?, String>>,
    onSelect: (String?) -> Unit,
) {
    // Whether the menu is open, kept across recompositions and set back to closed by a pick or a
    // dismissal.
    var expanded by remember { mutableStateOf(false) }
    Column { Text(label, style = MaterialTheme.typography.labelLarge)
    Box {
        OutlinedButton(
            onClick = {
                getSession().action("sync.replacement.openChoice")
                expanded = true
            },
            modifier = Modifier.testTag("sync.choice:$label"),
        ) {
            Text(
                choices
                    .firstOrNull { (id, _) -> id == selected }
                    ?.second
                    ?: "No longer available"
            )
        }
        // Dismissing closes the menu without calling onSelect, so the selection stays as it was.
        DropdownMenu(
            expanded,
            { expanded = false }
        ) {
            // Each pick hands its id, which may be null, to onSelect and closes the menu; the
            // caller decides whether to accept it.
            choices.forEach { (id, title) ->
                DropdownMenuItem(
                    text = { Text(title) },
                    onClick = {
                        getSession().action("sync.replacement.selectChoice")
                        onSelect(id)
                        expanded = false
                    },
                    // A missing id is tagged as "none".
                    modifier = Modifier.testTag("sync.choice:$label:${id ?: "none"}"),
                )
            }
        }
    } }
}

// Dialog that lets the user review the values saved with a cancelled action and choose new ones
// before saving them as a new action.
@Composable
internal fun ReplacementEditor(
    draft: SyncReplacementDraft,
    inventory: CorrectionInventory,
    onDismiss: () -> Unit,
    onSave: (String, SyncIntentBody) -> Unit
) {
    // Everything remembered below is keyed by cancelId: recomposition keeps the same action id and
    // edits, while a draft with another cancelId starts fresh.
    val cancelId = draft.cancelId
    // Drawn once per draft and used twice: as the created Item's id inside the body, and as the
    // action id given to onSave.
    val actionId = remember(cancelId) { Store.id() }
    var body by remember(cancelId) {
        // The lambda draws a new id each time replacementBody needs one.
        mutableStateOf(replacementBody(draft.intent.body, inventory, actionId) { Store.id() })
    }
    // Items are sorted by id and Owners by key, so the choice lists keep one order whatever the
    // maps' order.
    val items = inventory.items.values.sortedBy { it.id }.map { it.id to it.name }
    val owners = inventory.owners.entries.sortedBy { it.key }.map { it.key to it.value.name }

    // Save is enabled only while replacementReady accepts the current body, and hands onSave the
    // action id with the edited body.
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
                val name = body.editableName()
                // A name field appears only when editableName returns a value; an Item edit whose
                // patch leaves the name out shows none.
                if (name != null) OutlinedTextField(
                    name,
                    { body = body.withName(it) },
                    label = { Text("Name") }
                )
                // The description field follows the same rule, through editableDescription.
                val description = body.editableDescription()
                if (description != null) OutlinedTextField(
                    description,
                    { body = body.withDescription(it) },
                    label = { Text("Description") }
                )
                (body as? SyncIntentBody.EditItem)?.let { current ->
                    Choice("Item", current.itemId, items) { selected ->
                        if (selected != null) body = current.copy(itemId = selected)
                    }
                }
                // Shown only for created Items and for edits whose patch sets an Owner; a null
                // pick is ignored.
                body.editableOwnerId()?.let { current ->
                    Choice("Owner", current, owners) { selected ->
                        if (selected != null) body = body.withOwner(selected)
                    }
                }

                // Kind and File in apply only to the two create types. Kinds are listed in the
                // Setup's map order, and a null Kind pick is ignored.
                body.createdItem()?.let { current ->
                    Choice(
                        "Kind",
                        current.kindId,
                        inventory.setup.kinds.entries.map { it.key.value to it.value.label }) { selected ->
                        if (selected != null) body = body.withCreatedKind(selected)
                    }
                    // File in lists the Inventory root first as a null id, and a null pick is
                    // passed on unguarded, filing the created Item at the root.
                    Choice(
                        "File in",
                        current.fileIn,
                        listOf<Pair<String?, String>>(null to "Inventory root") + items) {
                        body = body.withCreatedFiling(it)
                    }
                }
                (body as? SyncIntentBody.MoveItems)?.let { current ->
                    Text("Items to move")
                    // Selected items that no longer exist in the inventory stay listed so they can be unchecked.
                    (items + current.itemIds
                        .filterNot { selectedId -> items.any { it.first == selectedId } }
                        .map { it to "Unavailable Item ($it)" }).forEach { (itemId, label) ->
                        Row {
                            // toMutableSet drops duplicates, keeps the existing order and adds a
                            // newly checked id at the end; unchecking removes just that id.
                            Checkbox(current.itemIds.contains(itemId), { selected ->
                                val next = current.itemIds.toMutableSet()
                                if (selected) next.add(itemId) else next.remove(itemId)
                                body = current.copy(itemIds = next.toList())
                            })
                            Text(label)
                        }
                    }
                    // The destination of a move also offers the root as null and takes any pick,
                    // null included.
                    Choice(
                        "File in",
                        current.destinationId,
                        listOf<Pair<String?, String>>(null to "Inventory root") + items) {
                        body = current.copy(destinationId = it)
                    }
                }

                // Relationship fields get the body and a setter; whatever they write replaces body
                // just like the edits above.
                RelationshipReplacementFields(body, inventory) { body = it }
                // The original saved values are shown as context.
                Text("Original saved values:", style = MaterialTheme.typography.labelLarge)
                // The draft's original intent is shown, not the edited body, so the saved values
                // stay visible while editing.
                IntentValues(draft.intent, inventory)
            }
        })
}

/**
 * Builds a replacement body with fresh identifiers. A created item takes [actionId] as its id, and
 * association ends and designation that pointed at the old item id are remapped to it. The
 * relationship guard is refreshed against [inventory] afterwards.
 */
fun replacementBody(original: SyncIntentBody, inventory: CorrectionInventory, actionId: String, freshId: () -> String): SyncIntentBody {
    // Only the create, association and catalog types get new ids; every other body is reused as it
    // is before the guard refresh.
    val body = when (original) {
        is SyncIntentBody.CreateItem -> original.copy(item = original.item.withFreshIdentity(actionId, freshId))
        is SyncIntentBody.CreateAssociatedItem -> {
            // Read before the copy so association ends and a designation that named the old id can
            // be pointed at the new one: with previous p and ends [p, q], the new ends are
            // [actionId, q]. A null designation stays null.
            val previous = original.item.id
            val item = original.item.withFreshIdentity(actionId, freshId)
            // The association itself also gets a fresh id.
            original.copy(item = item, associationId = freshId(), association = original.association.copy(
                ends = original.association.ends.map { if (it == previous) item.id else it },
                designation = original.association.designation.copy(itemId = original.association.designation.itemId?.let { if (it == previous) item.id else it })))
        }
        is SyncIntentBody.CreateAssociation -> original.copy(associationId = freshId())
        is SyncIntentBody.Catalog -> original.copy(change = original.change.withFreshOwnerId(freshId()))
        else -> original
    }
    // Runs for every body type, including those returned unchanged above.
    return refreshRelationshipGuard(body, inventory)
}

// Gives the item the new id and every retained photo a fresh id.
private fun RetainedAddItem.withFreshIdentity(itemId: String, freshId: () -> String): RetainedAddItem =
    copy(id = itemId, photos = photos.map { it.copy(id = freshId()) })

/**
 * Unsupported bodies can never be saved; every other body also needs relationshipReplacementReady.
 */
private fun replacementReady(body: SyncIntentBody): Boolean =
    body !is SyncIntentBody.Unsupported && relationshipReplacementReady(body)

/**
 * The Item a create body carries, or null for every other type, which hides the Kind and File in
 * choices.
 */
private fun SyncIntentBody.createdItem(): RetainedAddItem? = when (this) {
    is SyncIntentBody.CreateItem -> item
    is SyncIntentBody.CreateAssociatedItem -> item
    else -> null
}

/**
 * Null means there is no name to edit: catalog changes other than the three that carry a name,
 * bodies without a name, and edits whose patch leaves the name out.
 */
private fun SyncIntentBody.editableName(): String? = when (this) {
    is SyncIntentBody.Catalog -> when (val change = change) {
        is CatalogChange.RenameInventory -> change.name
        is CatalogChange.CreateOwner -> change.name
        is CatalogChange.RenameOwner -> change.name
        else -> null
    }
    is SyncIntentBody.CreateItem -> item.name
    is SyncIntentBody.CreateAssociatedItem -> item.name
    is SyncIntentBody.EditItem -> changes.name.valueOrNull()
    else -> null
}

/**
 * Mirrors editableName; for an edit the new name becomes a present patch, and any type without a
 * name comes back unchanged.
 */
private fun SyncIntentBody.withName(name: String): SyncIntentBody = when (this) {
    is SyncIntentBody.Catalog -> copy(change = when (val change = change) {
        is CatalogChange.RenameInventory -> change.copy(name = name)
        is CatalogChange.CreateOwner -> change.copy(name = name)
        is CatalogChange.RenameOwner -> change.copy(name = name)
        else -> change
    })
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(name = name)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(name = name)))
    is SyncIntentBody.EditItem -> copy(changes = changes.copy(name = SyncPatch.Present(name)))
    else -> this
}

/**
 * Null for every body except the two create types and edits whose patch carries a description.
 */
private fun SyncIntentBody.editableDescription(): String? = when (this) {
    is SyncIntentBody.CreateItem -> item.description
    is SyncIntentBody.CreateAssociatedItem -> item.description
    is SyncIntentBody.EditItem -> changes.description.valueOrNull()
    else -> null
}

/**
 * Writes into the created Item's fields, or a present patch for an edit; other bodies are returned
 * as they are.
 */
private fun SyncIntentBody.withDescription(description: String): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(description = description)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(description = description)))
    is SyncIntentBody.EditItem -> copy(changes = changes.copy(description = SyncPatch.Present(description)))
    else -> this
}

/**
 * Same rule as the name: only create bodies and edits whose patch sets an Owner.
 */
private fun SyncIntentBody.editableOwnerId(): String? = when (this) {
    is SyncIntentBody.CreateItem -> item.ownerId
    is SyncIntentBody.CreateAssociatedItem -> item.ownerId
    is SyncIntentBody.EditItem -> changes.ownerId.valueOrNull()
    else -> null
}

/**
 * Owner writes follow the same pattern as withDescription.
 */
private fun SyncIntentBody.withOwner(ownerId: String): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(ownerId = ownerId)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(ownerId = ownerId)))
    is SyncIntentBody.EditItem -> copy(changes = changes.copy(ownerId = SyncPatch.Present(ownerId)))
    else -> this
}

/**
 * Only the two create types change; other bodies come back as given.
 */
private fun SyncIntentBody.withCreatedKind(kindId: String): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(kindId = kindId)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(kindId = kindId)))
    else -> this
}

/**
 * A null fileIn is stored as null, which the editor offers as the Inventory root.
 */
private fun SyncIntentBody.withCreatedFiling(fileIn: String?): SyncIntentBody = when (this) {
    is SyncIntentBody.CreateItem -> copy(item = item.copy(fields = item.fields.copy(fileIn = fileIn)))
    is SyncIntentBody.CreateAssociatedItem -> copy(item = item.copy(fields = item.fields.copy(fileIn = fileIn)))
    else -> this
}
