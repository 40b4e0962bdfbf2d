/*
 * Draws the correction flow: a Scaffold whose top bar, list and discard dialog all read one
 * CorrectionState and send every user action to CorrectionWorkflow, which is expected to produce
 * the next state. The list has two modes. While state.review exists it shows each repaired Item
 * before and after. Otherwise state.page picks the Kinds, Mapping, Location, Items or Item page.
 * Back, the top bar arrow and the dialog share one handler, and the only local state is the saved
 * flag that shows the discard dialog.
 */
package com.norsarix.app.ui.correction

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.session.session
import com.norsarix.app.ui.editor.DetailProjectionRow
import com.norsarix.app.ui.editor.DetailSummary
import com.norsarix.app.ui.setups.SetupSummary
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.Kind
import com.norsarix.reconciliation.KindId

/** Back leaves nested pages first; only then does it ask before discarding the correction. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun   CorrectionContent ( state: CorrectionState , workflow: CorrectionWorkflow ) {
    // Saved with rememberSaveable, so an open discard dialog stays open after the activity is
    // recreated.
    val confirmDiscard = rememberSaveable { mutableStateOf ( false ) }
     val draft = state .draft
     // Keyed on state, draft, workflow and the flag, so the lambda is rebuilt whenever they change
     // and never acts on an old page.
     val handleBack = remember(
         state, draft, workflow, confirmDiscard,
    ) {{
        // While busy, back does nothing, not even open the dialog; the BackHandler stays enabled,
        // so the system back press is still consumed.
        if (!state .busy) {
            val anchor = draft ?. anchorItemId
            // The first matching branch wins, so order matters. For example, a draft anchored on
            // Item A with Item B open on the Item page matches no earlier branch, so the fifth
            // branch selects A; a second back then opens the dialog.
            when   {
                // On the Items page an anchor sends the user back to it. Without an anchor no
                // later branch matches Items, so the dialog opens.
                state .page == CorrectionPage .Items && anchor != null -> workflow .selectItem(anchor)
                // A Kind group is chosen from the Items page, so back returns there rather than to
                // a single Item.
                state .page == CorrectionPage .Kinds && state .kindGroup != null -> workflow .showItems()
                // These sub-pages are opened from one Item, so back returns to that Item.
                state .page in   setOf ( CorrectionPage .Kinds, CorrectionPage .Mapping, CorrectionPage .Location)
                    -> workflow .showItem()
                // When a Setup is being replaced, any page other than Items first falls back to
                // the full Item list.
                state .review == null && draft ?. replacingSetup == true && state .page != CorrectionPage .Items -> workflow .showItems()
                state .review == null && anchor != null && state .itemId != anchor -> workflow .selectItem(anchor)
                else -> { session .action ( "correction.reviewDiscard" ); confirmDiscard .value = true }
            }
        }
    }}
     BackHandler ( onBack = handleBack)
     val replacingSetup = draft ?. replacingSetup == true
     // True once a save has been tried; it changes the dialog title, text and confirm label, and
     // turns Save into Retry save.
     val attempted = state .review ?. attempted == true
    // The confirm button clears the flag before calling discard, so the dialog does not stay up
    // after the correction is gone.
    if (confirmDiscard .value) AlertDialog(
        onDismissRequest = { session .action ( "correction.keepReviewing" ); confirmDiscard .value = false },
        confirmButton = { TextButton ( onClick = { confirmDiscard .value = false ; workflow .discard() } ) {
            DialogConfirmLabel(attempted) } },
        dismissButton = { TextButton ( onClick = { session .action ( "correction.keepReviewing" ); confirmDiscard .value = false } ) {
            DialogDismissLabel() } },
        title = { Text ( if ( attempted) "Close this correction?" else  "Discard correction?" ) },
        text = {Text (
            if ( attempted) "Retry save to check the result. Closing removes this review; a correction already saved in the Inventory remains." else  "Your Inventory keeps its saved Kinds, Details and locations.",
        ) },
    )
    Scaffold (
        topBar = { TopAppBar (
            title = { TopBarTitle (replacingSetup, state) },
            navigationIcon = { TopBarNavigation (handleBack, state) },
            actions = { TopBarActions (state, workflow, attempted) },
        ) },
     ) { values ->
         LazyColumn (
            Modifier .padding (values) .fillMaxSize() .testTag ( "correction.content" ),
            contentPadding = PaddingValues ( 16 .dp),
            verticalArrangement = Arrangement .spacedBy ( 12 .dp),
        ) {
            // Always first, even with no draft, so progress, errors and the reload button stay
            // reachable.
            item (key = "status" ) { CorrectionStatus (state, workflow) }
             // With no draft the list ends after the status row; this draft shadows the outer one
             // but is read from the same state.
             val draft = state .draft ?: return@LazyColumn
             val setup = draft .setup
            // Shown above both review and editing content whenever this draft replaces a cancelled
            // correction.
            draft .replacement ?. let { revision -> item (key = "originalCorrection") { OriginalCorrection (revision, draft .before) } }
            // A review takes over the whole list; the return below skips the page content.
            state .review ?. let { review ->
                item (key = "reviewIntro" ) { ReviewIntro (attempted, workflow, state) }
                if (draft .replacingSetup) {
                    item (key = "currentSetup" ) { CurrentSetup (draft) } ; item (key = "proposedSetup" ) { ProposedSetup (draft) }
                }
                 // Every repair adds a Before and an After row keyed by its itemId. LazyColumn
                 // keys must be unique, so each itemId may appear in only one repair.
                 draft .body.repairs .forEach { repair ->
                     val itemId = repair .itemId
                    item (key = "correction.before:$itemId" ) { BeforeRepair (review, itemId) }
                    item (key = "correction.after:$itemId" ) { AfterRepair (review, itemId) }
                }
                return@LazyColumn
            }
            when   (state .page) {
                CorrectionPage .Kinds -> {
                    item (key = "kindIntro" ) { KindIntro (state, draft. before) }
                     // kindOrder sets the display order. getValue throws if an id in kindOrder has
                     // no entry in kinds.
                     setup .metadata .kindOrder. forEach { id ->
                         val kind = setup .kinds .getValue (id)
                        item (key = "kind:${id.value}" ) { KindItem (state, id.value , workflow, kind) }
                    }
                }
                CorrectionPage .Mapping -> correctionMapping ( state, workflow)
                CorrectionPage .Location -> correctionLocations ( state, workflow)
                CorrectionPage .Items -> correctionItems ( state, workflow)
                // The Item and Review pages share one layout: identity, filing issues, then one
                // row per proposed Detail.
                CorrectionPage .Item, CorrectionPage .Review -> {
                     // With no selected Item the page shows nothing beyond the rows added above.
                     val itemId = state .itemId ?: return@LazyColumn
                     val repair = draft .repair (itemId)
                    item (key = "identity" ) { IdentityItem (draft. before, itemId, repair, workflow, state, draft) }
                    correctionFilingIssues ( state, workflow)
                     // Rows come from the proposals for this Item, not from the repair. If there
                     // are no proposals, no Detail rows appear.
                     state .proposals ?. items ?. get (itemId) ?. rows ?. forEach { row ->
                         val detailId = row .source .id
                         val mapping = repair .mapping (detailId)
                        item (key = "correction.detail:$detailId" ) {
                            DetailRow (row, mapping, state, detailId, workflow, draft, repair)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CorrectionDetailSummary(row: DetailProjectionRow) {
    DetailSummary(row)
    // Only Choice values get the extra line with their raw choice ID; other values show the
    // summary alone.
    val chosen = row.value as? RetainedDetailValue.Choice ?: return
    Text("Choice ID: ${chosen.choiceId}", style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun DialogConfirmLabel(attempted: Boolean) = Text(if (attempted) "Close correction" else "Discard")

@Composable
private fun DialogDismissLabel() = Text("Keep reviewing")

@Composable
private fun TopBarTitle(replacingSetup: Boolean, state: CorrectionState) =
    Text(if (state.review != null) "Review correction" else if (replacingSetup) "Replace Setup" else "Correct Item")

@Composable
private fun TopBarNavigation(onBack: () -> Unit, state: CorrectionState) {
    // Disabled while busy, matching the busy guard in the shared back handler.
    IconButton(onClick = onBack, enabled = !state.busy) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}

// Review leads to Save; a failed save is retried from the same review.
@Composable
private fun TopBarActions(state: CorrectionState, workflow: CorrectionWorkflow, attempted: Boolean) {
    // A review shows Save or Retry save; editing shows Review, which needs a loaded draft.
    if (state.review != null) {
        TextButton(onClick = workflow::save, enabled = !state.busy, modifier = Modifier.testTag("correction.save")) {
            Text(if (attempted) "Retry save" else "Save")
        }
    } else {
        TextButton(onClick = workflow::review, enabled = !state.busy && state.draft != null, modifier = Modifier.testTag("correction.review")) {
            Text("Review")
        }
    }
}

@Composable
private fun CorrectionStatus(state: CorrectionState, workflow: CorrectionWorkflow) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Reload is offered only when nothing is loading and no draft exists, that is, after a
        // load that left no draft.
        if (state.draft == null && !state.busy) TextButton(onClick = workflow::reload) { Text("Reload correction") }
    }
}

@Composable
private fun OriginalCorrection(revision: CorrectionReplacement, before: CorrectionInventory) {
    Column {
        Text("This correction replaces one that was cancelled.", style = MaterialTheme.typography.titleMedium)
        CorrectionIntentValues(revision.intent, before)
    }
}

@Composable
private fun ReviewIntro(attempted: Boolean, workflow: CorrectionWorkflow, state: CorrectionState) {
    Column {
        Text("Review each Item before and after the correction, then save.")
        if (attempted) Text("Retry save to check the result before changing this correction.")
        else TextButton(onClick = workflow::keepEditing, enabled = !state.busy) { Text("Keep editing") }
    }
}

@Composable
private fun CurrentSetup(draft: CorrectionDraft) = Column {
    Text("Current Setup", style = MaterialTheme.typography.titleLarge)
    SetupSummary(draft.before.setup)
}

@Composable
private fun ProposedSetup(draft: CorrectionDraft) = Column {
    Text("Proposed Setup", style = MaterialTheme.typography.titleLarge)
    SetupSummary(draft.setup)
}

@Composable
private fun BeforeRepair(review: CorrectionReview, itemId: String) =
    RepairSide("Before", review.before, itemId, review.beforeRows[itemId].orEmpty())

@Composable
private fun AfterRepair(review: CorrectionReview, itemId: String) =
    RepairSide("After", review.after, itemId, review.afterRows[itemId].orEmpty())

// One side of a reviewed repair: the Item's Kind, location and Details in that Inventory.
@Composable
private fun RepairSide(side: String, inventory: CorrectionInventory, itemId: String, rows: List<DetailProjectionRow>) {
    // The Item can be missing from one side. That side then shows "Unavailable Item" and skips its
    // Kind and location lines.
    val item = inventory.items[itemId]
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("$side: ${item?.name ?: "Unavailable Item"}", style = MaterialTheme.typography.titleMedium)
        if (item != null) {
            // The Kind is resolved in the Setup of this side's own Inventory, so Before and After
            // can show different labels for the same kindId.
            Text("Kind: ${inventory.setup.kinds[KindId(item.kindId)]?.label ?: "Unavailable Kind"}")
            Text("File in: ${inventory.locationLabel(item.filing)}")
        }
        rows.forEach { CorrectionDetailSummary(it) }
    }
}

@Composable
private fun KindIntro(state: CorrectionState, before: CorrectionInventory) {
    // The group id is shown as a label from the original Setup, or raw if that Setup has no such
    // Kind.
    val group = state.kindGroup?.let { before.setup.kinds[KindId(it)]?.label ?: it }
    Text(if (group != null) "Choose the new Kind for every Item that was $group." else "Choose the Item's Kind.")
}

@Composable
private fun KindItem(state: CorrectionState, kindId: String, workflow: CorrectionWorkflow, kind: Kind) {
    // Read from the selected Item's repair. singleOrNull gives null when no repair, or more than
    // one, matches, and then no card is marked.
    val current = state.itemId?.let { id -> state.draft?.body?.repairs?.singleOrNull { it.itemId == id }?.kindId }
    OutlinedCard(
        onClick = { workflow.chooseKind(kindId) },
        enabled = !state.busy,
        modifier = Modifier.fillMaxWidth().testTag("correction.kind.$kindId"),
    ) {
        // In group mode the choice applies to many Items, so no single current Kind is marked.
        Text(kind.label + if (state.kindGroup == null && current == kindId) " · Selected" else "", Modifier.padding(12.dp))
    }
}

// The Detail being mapped: keep it as an extra, or move it into a compatible Detail of the new Kind.
private fun LazyListScope.correctionMapping(state: CorrectionState, workflow: CorrectionWorkflow) {
    // Each missing piece, or a duplicate match in singleOrNull, makes the page add no items at
    // all.
    val itemId = state.itemId ?: return
    val detailId = state.detailId ?: return
    val row = state.proposals?.items?.get(itemId)?.rows?.singleOrNull { it.source.id == detailId } ?: return
    val mapping = state.draft?.body?.repairs?.singleOrNull { it.itemId == itemId }?.mappings?.singleOrNull { it.detailId == detailId } ?: return
    item(key = "mapping.source") { Column { Text(row.label, style = MaterialTheme.typography.titleMedium); Text(row.display) } }
    item(key = "mapping.extra") {
        // A null definition means the Detail is kept as an extra; the draft's mapping has a null
        // definitionId in that case.
        TextButton(onClick = { workflow.chooseDefinition(null) }, enabled = !state.busy) {
            Text("Keep as extra" + if (mapping.definitionId == null) " · Selected" else "")
        }
    }
    row.candidates.forEach { candidate ->
        val definition = candidate.definition
        // Definition ids are compared as their string values, the same form the mapping stores.
        val selected = definition.id.value == mapping.definitionId
        item(key = "mapping.definition:${definition.id.value}") {
            OutlinedCard(onClick = { workflow.chooseDefinition(definition.id.value) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) { CorrectionDefinitionLabel(definition, selected) }
            }
            // Choice options appear only under the selected definition, and only when its control
            // is a Choice.
            if (selected) (definition.control as? DefinitionControl.Choice)?.options?.forEach { choice ->
                TextButton(onClick = { workflow.chooseChoice(choice.id.value) }, enabled = !state.busy) {
                    CorrectionChoiceLabel(choice, choice.id.value == mapping.choiceId)
                }
            }
            val number = row.source.value as? RetainedDetailValue.Number
            // The conversion editor needs a numeric source value and a Number control on the
            // target, for example a decimal with a unit moved into a Number Detail.
            if (selected && number != null && definition.control is DefinitionControl.Number) {
                CorrectionConversionEditor(
                    CorrectionNumberValue(number.decimal, number.unit),
                    row.quantity,
                    mapping.conversion,
                    !state.busy,
                    workflow::chooseConversion,
                )
            }
        }
    }
    // Done only returns to the Item page; every choice above has already been sent to the
    // workflow.
    item(key = "mapping.done") { TextButton(onClick = workflow::showItem, enabled = !state.busy) { Text("Done") } }
}

private fun LazyListScope.correctionLocations(state: CorrectionState, workflow: CorrectionWorkflow) {
    val filing = state.filing
    // Unloaded locations and an empty destination list get different messages.
    if (filing == null) {
        item(key = "locations.none") { Text("Locations are not loaded.") }
        return
    }
    if (filing.destinations.isEmpty()) item(key = "locations.empty") { Text("No legal File in location under the proposed Kinds.") }
    filing.destinations.forEach { destination ->
        item(key = "location:${destination.itemId ?: "root"}") {
            OutlinedCard(
                onClick = { workflow.chooseLocation(destination.itemId) },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().testTag("correction.location:${destination.itemId ?: "root"}"),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(destination.displayPath)
                    destination.kindLabel?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

// Every Item of the Inventory; a Setup replacement can also map all Items of one Kind at once.
private fun LazyListScope.correctionItems(state: CorrectionState, workflow: CorrectionWorkflow) {
    val draft = state.draft ?: return
    val before = draft.before
    if (draft.replacingSetup) {
        // Offers a group button only for Kinds that at least one Item uses, in kindOrder order.
        before.setup.metadata.kindOrder.filter { id -> before.items.values.any { it.kindId == id.value } }.forEach { id ->
            item(key = "group:${id.value}") {
                TextButton(onClick = { workflow.showGroupKinds(id.value) }, enabled = !state.busy) {
                    Text("Choose a Kind for all ${before.setup.kinds[id]?.label ?: id.value} Items")
                }
            }
        }
    }
    // Lists the Items of the original Inventory sorted by name, and marks those that already have
    // a repair.
    before.items.values.sortedBy { it.name }.forEach { item ->
        val repaired = draft.body.repairs.any { it.itemId == item.id }
        item(key = "item:${item.id}") {
            OutlinedCard(
                onClick = { workflow.selectItem(item.id) },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().testTag("correction.item:${item.id}"),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(item.name, style = MaterialTheme.typography.titleMedium)
                    Text("${before.locationLabel(item.filing)}${if (repaired) " · Repaired" else ""}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun IdentityItem(
    before: CorrectionInventory,
    itemId: String,
    repair: CorrectionRepair,
    workflow: CorrectionWorkflow,
    state: CorrectionState,
    draft: CorrectionDraft,
) {
    // Three cases: no kindId gives "Unassigned", and an id missing from the proposed Setup gives
    // "Unavailable Kind".
    val kind = repair.kindId?.let { draft.setup.kinds[KindId(it)]?.label ?: "Unavailable Kind" } ?: "Unassigned"
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(before.items[itemId]?.name ?: "Unavailable Item", style = MaterialTheme.typography.titleLarge)
        Text("Kind: $kind")
        TextButton(onClick = workflow::showKinds, enabled = !state.busy, modifier = Modifier.testTag("correction.changeKind")) { Text("Change Kind") }
        // The location comes from the repair, so it is the proposed filing, labelled through the
        // original Inventory.
        Text("File in: ${before.locationLabel(repair.filing)}")
        TextButton(onClick = workflow::showLocations, enabled = !state.busy, modifier = Modifier.testTag("correction.changeLocation")) { Text("Change location") }
        if (draft.replacingSetup) TextButton(onClick = workflow::showItems, enabled = !state.busy) { Text("All Items") }
    }
}

// Why the proposed filing is refused; each issue opens the Item or the location it concerns.
private fun LazyListScope.correctionFilingIssues(state: CorrectionState, workflow: CorrectionWorkflow) {
    // Issues are keyed by their position, since an Item can have several issues.
    state.filing?.issues?.forEachIndexed { index, issue ->
        item(key = "issue:$index") {
            Column {
                Text(issue.problem.message, color = MaterialTheme.colorScheme.error)
                // An issue about the open Item goes straight to its location chooser; an issue
                // about any other Item opens that Item.
                if (issue.itemId == state.itemId) TextButton(onClick = workflow::showLocations, enabled = !state.busy) { Text("Choose location") }
                else TextButton(onClick = { workflow.selectItem(issue.itemId) }, enabled = !state.busy) { Text("Open Item") }
            }
        }
    }
}

@Composable
private fun DetailRow(
    row: CorrectionProposalRow,
    mapping: CorrectionMapping,
    state: CorrectionState,
    detailId: String,
    workflow: CorrectionWorkflow,
    draft: CorrectionDraft,
    repair: CorrectionRepair,
) {
    // target is null only when definitionId is null. An id that cannot be resolved in the repair's
    // Kind shows "Unavailable Detail" rather than "Keep as extra".
    val target = mapping.definitionId?.let { id ->
        repair.kindId?.let { draft.setup.kinds[KindId(it)] }?.details?.singleOrNull { it.id.value == id }?.label ?: "Unavailable Detail"
    }
    Column {
        Text(row.label, style = MaterialTheme.typography.titleMedium)
        Text(row.display)
        Text(if (target == null) "Keep as extra" else "Becomes: $target")
        // Shows the proposed value and target unit only when this mapping carries a conversion.
        mapping.conversion?.let { Text("Converted: ${it.review.proposed} ${it.targetUnit}") }
        TextButton(onClick = { workflow.showMapping(detailId) }, enabled = !state.busy, modifier = Modifier.testTag("correction.map:$detailId")) {
            Text("Change")
        }
    }
}
