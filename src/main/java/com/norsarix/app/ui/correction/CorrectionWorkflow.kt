/*
 * Runs a multi-step correction flow over a draft held by the repository and publishes it as an
 * immutable CorrectionState StateFlow. Persistent changes go through set, which first writes the
 * navigation subset to a saved-state-backed recovery, so a restored instance starts from that
 * subset and reloads the rest. Operations that change data go through action, which refuses to run
 * while busy, runs its suspend block on the scope and turns failures into the error text. Most of
 * them call the repository and then load, which fetches the draft again and settles the selected
 * item. Navigation methods only change the page, and only when the flow is neither busy nor in
 * review.
 */
package com.norsarix.app.ui.correction

import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.ai.RetainedDetailValue
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.CorrectionObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.reconciliation.ChoiceId
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.Setup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Restores only the navigation fields. Draft, proposals, review and filing stay null until load
 * fetches them again, and busy and error start cleared.
 */
internal fun CorrectionRecoveryState.toState() =
    CorrectionState(
        handle = handle,
        page = page,
        itemId = itemId,
        detailId = detailId,
        kindGroup = kindGroup,
    )

/**
 * Keeps only the fields that survive recreation. Fetched data, busy and error are not saved.
 */
internal fun CorrectionState.toRecovery() =
    CorrectionRecoveryState(
        handle = handle,
        page = page,
        itemId = itemId,
        detailId = detailId,
        kindGroup = kindGroup,
    )

class CorrectionWorkflow(
    private val repository: InventorRepository,
    saved: SavedStateHandle,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
) {
    // Keyed by the repository's inventory source and id. read supplies the starting state, and set
    // writes through it.
    private val recovery =
        CorrectionRecovery(
            saved = saved,
            source = repository.inventoryScope.source,
            inventoryId = repository.inventoryScope.inventoryId,
        )

    // After restoration, handle may already be set while draft is still null.
    private val mutable = MutableStateFlow(recovery.read().toState())
    val state: StateFlow<CorrectionState> = mutable.asStateFlow()

    init {
        // Reports each emitted state to the session as flags only, not content. Collection lasts
        // as long as the scope does.
        scope.launch {
            state.collect { state ->
                session.state(
                    CorrectionObservation(
                        active = state.handle != null,
                        page = state.page.wireName,
                        review = state.review != null,
                        busy = state.busy,
                        error = state.error != null,
                    ),
                )
            }
        }
        // A restored handle points at a draft whose data isn't loaded yet, so it is fetched
        // through the normal busy-guarded path.
        if (mutable.value.handle != null) {
            reload()
        }
    }

    // Recovery is written before the state is published. The direct updates in action only touch
    // busy and error, which recovery doesn't hold.
    private fun set(value: CorrectionState) {
        recovery.write(value.toRecovery())
        mutable.value = value
    }

    // Runs at most one operation at a time: a call made while busy is dropped, not queued. Any
    // exception thrown in the block, including a failed check or require, becomes the error text.
    // For example, an illegal location in chooseLocation shows "Choose a legal File in location
    // under the proposed Kinds."
    private fun action(
        name: String,
        block: suspend () -> Unit,
    ) {
        if (mutable.value.busy) {
            return
        }
        session.action("correction.$name")
        // Busy is set before launching, so the UI locks out other input before the block starts.
        mutable.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Rethrowing keeps cancellation of the scope from being reported as a user-facing
                // error.
                throw error
            } catch (error: Exception) {
                // An exception with a null message falls back to the generic retained-review text.
                mutable.update {
                    it.copy(error = error.message ?: "Couldn't save this correction. Your review is retained.")
                }
            } finally {
                // Runs on success too. After save or discard, this leaves the reset state with
                // busy false.
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    // Fetches the draft, then either its review or its proposals, never both. The current item
    // survives only if the draft still has a repair for it. Otherwise the anchor item is used,
    // then the first repair's item, and it stays null if neither exists. Example: current item "a"
    // with repairs for "b" and "c" and no anchor gives "b". Filing options are fetched only
    // without a review and with an item. detailId is carried over unchanged.
    private suspend fun load() {
        val current = mutable.value
        val handle = checkNotNull(current.handle)
        val draft = repository.correctionDraft(handle)
        val review = draft.reviewHandle?.let { repository.correctionReview(it, draft) }
        val proposals = if (review == null) repository.correctionProposals(handle, draft) else null
        var item = current.itemId
        if (item != null && draft.body.repairs.none { it.itemId == item }) {
            item = null
        }
        if (item == null) {
            item = draft.anchorItemId ?: draft.body.repairs.firstOrNull()?.itemId
        }
        val filing = if (review == null && item != null) repository.correctionFiling(handle, draft, item) else null
        set(
            current.copy(
                draft = draft,
                proposals = proposals,
                review = review,
                page = if (review != null) CorrectionPage.Review else current.page,
                itemId = item,
                filing = filing,
            ),
        )
    }

    fun reload() {
        action("reload") { load() }
    }

    // Fails through the error text if a draft is already open. load then checks the given item
    // against the draft's repairs.
    fun startItem(itemId: String) {
        action("changeKind") {
            check(mutable.value.handle == null)
            val handle = repository.beginItemCorrection(itemId)
            set(mutable.value.copy(handle = handle, page = CorrectionPage.Item, itemId = itemId))
            load()
        }
    }

    // Opens on the item list with the selection and kind group cleared.
    fun startSetup(setup: Setup) {
        action("replaceSetup") {
            check(mutable.value.handle == null)
            val handle = repository.beginSetupCorrection(setup)
            set(
                mutable.value.copy(
                    handle = handle,
                    page = CorrectionPage.Items,
                    itemId = null,
                    detailId = null,
                    kindGroup = null,
                ),
            )
            load()
        }
    }

    // A setup replacement opens on the item list, and any other kind opens on the single-item
    // page. The cleared item lets load pick the anchor or first repair.
    fun startReplacement(replacement: CorrectionReplacement) {
        action("replaceCancelled") {
            check(mutable.value.handle == null)
            val handle = repository.beginCorrectionReplacement(replacement)
            set(
                mutable.value.copy(
                    handle = handle,
                    page =
                        if (replacement.intent.kind == CorrectionKind.SetupReplacement) {
                            CorrectionPage.Items
                        } else {
                            CorrectionPage.Item
                        },
                    itemId = null,
                    detailId = null,
                    kindGroup = null,
                ),
            )
            load()
        }
    }

    // Passes a null kind group, so returning to the list ends any group remapping. The other
    // navigate callers keep the current group.
    fun showItems() {
        navigate("showItems", CorrectionPage.Items, null)
    }

    // Runs synchronously and outside action, so busy is never set. It returns silently without a
    // draft, while busy or in review. Failed checks throw straight to the caller: a draft that
    // isn't replacing its setup, or a kind that no item in the before snapshot uses.
    fun showGroupKinds(kindId: String) {
        val draft = mutable.value.draft ?: return
        if (mutable.value.busy || mutable.value.review != null) {
            return
        }
        check(draft.replacingSetup)
        check(draft.before.items.values.any { it.kindId == kindId })
        session.action("correction.mapKindGroup")
        set(mutable.value.copy(page = CorrectionPage.Kinds, kindGroup = kindId))
    }

    fun showKinds() {
        navigate("chooseKind", CorrectionPage.Kinds)
    }

    fun showItem() {
        navigate("showItem", CorrectionPage.Item)
    }

    // With a kind group set, every item in the before snapshot that has the source kind is
    // reassigned. Example: i1 and i2 with "k1" and i3 with "k2", group "k1" and chosen "k9" send
    // {i1: k9, i2: k9}. Without a group, only the selected item changes. Afterwards a group
    // returns to the list and a single item to its page.
    fun chooseKind(kindId: String) {
        action("setKind") {
            val state = mutable.value
            val draft = checkNotNull(state.draft)
            check(draft.setup.kinds.keys.any { it.value == kindId })
            val sourceKind = state.kindGroup
            // A kind group reassigns every item that had the source kind
            val assignments =
                if (sourceKind != null) {
                    val affected = draft.before.items.values.filter { it.kindId == sourceKind }.associate { it.id to kindId }
                    check(affected.isNotEmpty())
                    affected
                } else {
                    val itemId = checkNotNull(state.itemId)
                    mapOf(itemId to kindId)
                }
            repository.chooseCorrectionKinds(checkNotNull(state.handle), assignments)
            set(
                state.copy(
                    page = if (state.kindGroup == null) CorrectionPage.Item else CorrectionPage.Items,
                    kindGroup = null,
                ),
            )
            load()
        }
    }

    // An item with no repair yet gets one by assigning its current kind from the before snapshot.
    // load then keeps the selection because a repair now exists. The selected detail is cleared.
    fun selectItem(itemId: String) {
        action("repairItem") {
            val state = mutable.value
            val draft = checkNotNull(state.draft)
            check(state.review == null)
            val item = draft.before.item(itemId)
            if (draft.body.repairs.none { it.itemId == itemId }) {
                repository.chooseCorrectionKinds(checkNotNull(state.handle), mapOf(itemId to item.kindId))
            }
            set(state.copy(page = CorrectionPage.Item, itemId = itemId, detailId = null))
            load()
        }
    }

    fun showLocations() {
        navigate("chooseLocation", CorrectionPage.Location)
    }

    // Filing options exist only after load found no review and a selected item. A null destination
    // passes only if filing accepts it.
    fun chooseLocation(destination: String?) {
        action("repairLocation") {
            val state = mutable.value
            val filing = checkNotNull(state.filing)
            check(filing.accepts(destination)) { "Choose a legal File in location under the proposed Kinds." }
            repository.changeCorrectionLocation(checkNotNull(state.handle), checkNotNull(state.itemId), destination)
            set(state.copy(page = CorrectionPage.Item))
            load()
        }
    }

    // Synchronous like showGroupKinds. It throws to the caller when no item is selected or the
    // item's proposals have no row for this detail.
    fun showMapping(detailId: String) {
        val state = mutable.value
        if (state.busy || state.review != null) {
            return
        }
        require(state.proposals?.item(checkNotNull(state.itemId))?.row(detailId) != null) { "This Detail has no correction proposal" }
        session.action("correction.reviewMapping")
        set(state.copy(page = CorrectionPage.Mapping, detailId = detailId))
    }

    // Needs proposals, which load leaves null while a review exists.
    private fun currentRow(): CorrectionProposalRow {
        val state = mutable.value
        return checkNotNull(state.proposals).item(checkNotNull(state.itemId)).row(checkNotNull(state.detailId))
    }

    // The proposal row supplies the candidates and source value. This mapping is the draft's
    // editable selection for the same item and detail.
    private fun currentMapping(): CorrectionMapping {
        val state = mutable.value
        return checkNotNull(state.draft).repair(checkNotNull(state.itemId)).mapping(checkNotNull(state.detailId))
    }

    // Reloads after each change so proposals and filing reflect the new mapping.
    private suspend fun changeMapping(mapping: CorrectionMapping) {
        val state = mutable.value
        repository.changeCorrectionMapping(checkNotNull(state.handle), checkNotNull(state.itemId), mapping)
        load()
    }

    // A null id is allowed. Any other id must be one of the row's candidate definitions.
    fun chooseDefinition(definitionId: String?) {
        action("mapDetail") {
            val row = currentRow()
            check(definitionId == null || row.candidates.any { it.definition.id.value == definitionId }) {
                "Choose a compatible Detail or keep the value as an extra."
            }
            changeMapping(currentMapping().selectDefinition(definitionId))
        }
    }

    // The definition is found from the mapping's current definitionId. single throws when no
    // candidate matches, for example when no definition has been chosen. A retired choice is
    // accepted only if it is the choice the source value already held.
    fun chooseChoice(choiceId: String) {
        action("mapChoice") {
            val row = currentRow()
            val mapping = currentMapping()
            val definition = row.candidates.single { it.definition.id.value == mapping.definitionId }.definition
            val choices =
                (definition.control as? DefinitionControl.Choice)?.options
                    ?: throw IllegalArgumentException("Choose a Choice Detail first")
            val choice = choices.single { it.id == ChoiceId(choiceId) }
            val retained = (row.source.value as? RetainedDetailValue.Choice)?.choiceId
            check(choice.retired != true || choice.id.value == retained) { "Choose an active Choice or retain the original selection." }
            changeMapping(mapping.copy(choiceId = choice.id.value))
        }
    }

    // A null conversion clears it without checks. A non-null one needs a chosen definition and a
    // Number source, and its stored review must equal a fresh calculation, so a stale result is
    // rejected.
    fun chooseConversion(conversion: CorrectionConversion?) {
        action("reviewConversion") {
            val mapping = currentMapping()
            if (conversion != null) {
                checkNotNull(mapping.definitionId) { "Choose a compatible Number Detail before converting its value." }
                val value = requireNotNull(currentRow().source.value as? RetainedDetailValue.Number) { "Only a Number can be converted" }
                val source = CorrectionNumberValue(value.decimal, value.unit)
                check(CorrectionCodec.reviewConversion(source, conversion.targetUnit, conversion.places) == conversion.review) { "Calculate and review this conversion again." }
            }
            changeMapping(mapping.copy(conversion = conversion))
        }
    }

    // The following load switches the page to Review once the draft carries a review handle.
    fun review() {
        action("review") {
            repository.reviewCorrectionDraft(checkNotNull(mutable.value.handle))
            load()
        }
    }

    // Returns to the item list for setup-replacement drafts and to the item page otherwise. load
    // keeps that page once the review is gone.
    fun keepEditing() {
        action("keepEditing") {
            val state = mutable.value
            repository.keepEditingCorrectionDraft(checkNotNull(state.handle))
            set(
                state.copy(
                    page = if (state.draft?.replacingSetup == true) CorrectionPage.Items else CorrectionPage.Item,
                ),
            )
            load()
        }
    }

    // On failure, the draft is reloaded first, so the error shows next to current data. On
    // success, the draft is reloaded, then discarded, and the state is reset with a null handle,
    // so recovery won't reload it. busy stays true until action's finally clears it, which blocks
    // any other input until then.
    fun save() {
        action("save") {
            val state = mutable.value
            val draft = checkNotNull(state.draft)
            try {
                repository.saveCorrectionReview(checkNotNull(draft.reviewHandle))
            } catch (error: Throwable) {
                // Refresh the draft before reporting the failure
                load()
                throw error
            }
            load()
            repository.discardCorrectionDraft(checkNotNull(state.handle))
            set(CorrectionState(busy = true))
            onChanged()
        }
    }

    // Resets like save but without notifying onChanged.
    fun discard() {
        action("discard") {
            repository.discardCorrectionDraft(checkNotNull(mutable.value.handle))
            set(CorrectionState(busy = true))
        }
    }

    // Ignored while busy or in review. The default kindGroup is read from the state at call time.
    private fun navigate(
        name: String,
        page: CorrectionPage,
        kindGroup: String? = mutable.value.kindGroup,
    ) {
        if (mutable.value.busy || mutable.value.review != null) {
            return
        }
        session.action("correction.$name")
        set(mutable.value.copy(page = page, kindGroup = kindGroup))
    }
}
