/*
 * Drives a multi-page draft for adding, editing and unlinking an Item's Part and goes-with
 * relationships, from choosing or staging the other Item, through an optional role choice, to a
 * repository review that is then saved. Every draft change goes through draft(), which writes the
 * recovery store before the state flow, so a recreated workflow can reload the page the recovered
 * draft was on. Suspending steps run through action(), which skips a new step while busy is set
 * and turns any thrown exception, failed check calls included, into errorMessage. Loaded lists
 * such as options, roleItems, types, owners and locations live only in the state flow and are
 * refilled by the load helpers. Synchronous setters edit the draft directly and are ignored while
 * busy or after a save attempt.
 */
package com.norsarix.app.ui.relationships

import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.session
import com.norsarix.reconciliation.ItemReviewSummary
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.reconciliation.RelationshipRole
import com.norsarix.storage.StaleRelationshipReview
import com.norsarix.storage.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The relationship writing path behind one Item's record: adding, editing and
 * unlinking Parts and goes-with associations. The open draft is kept in
 * [RelationshipRecovery] so it survives a recreated screen.
 */
class RelationshipWorkflow(
    private val repository: InventorRepository,
    private val itemId: String,
    saved: SavedStateHandle,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
) {
    /**
     * Keyed by the inventory's source and id plus this Item's id, so a recovered draft is read
     * back only for the same Item in the same inventory.
     */
    private val recovery = RelationshipRecovery(
        saved, repository.inventoryScope.source, repository.inventoryScope.inventoryId, itemId,
    )
    /**
     * Starts from the recovered draft, or from none. No options or other loaded lists are
     * restored, which is why init reloads the pages that need them.
     */
    internal val mutable = MutableStateFlow(RelationshipState(recovery.read()))

    /**
     * Read-only view for the screen. All writes go through mutable, either directly or via
     * draft().
     */
    val state: StateFlow<RelationshipState> = mutable.asStateFlow()

    init {
        // Reports the state to the session for the lifetime of the scope. A recovered
        // draft on one of the pages below reloads its content.
        scope.launch { state.collect(RelationshipStateCollector) }
        // A draft recovered on Review keeps its stored review and is not reloaded. A draft on any
        // page outside this list, or no draft at all, is left as it is.
        when (mutable.value.draft?.page) {
            RelationshipPage.Existing,
            RelationshipPage.Loading,
            RelationshipPage.Role,
            RelationshipPage.NewItem,
            RelationshipPage.Location ->
                reload()
            else -> Unit
        }
    }

    /**
     * Runs block as one busy step: a call made while another is in flight returns without logging
     * or running. Any Exception, including IllegalStateException from check, checkNotNull or
     * error, becomes errorMessage. For example, a check with no message reports "Check failed.".
     * busy is always cleared in finally, whether block succeeds or fails.
     */
    private fun action(name: String, block: suspend () -> Unit) {
        // Read before the coroutine starts, so the guard and the busy = true update happen on the
        // caller's side.
        if (mutable.value.busy) return
        session.action("relationships.$name")
        // Clears any earlier error so the new step reports only its own failure.
        mutable.update { it.copy(busy = true, errorMessage = null) }
        scope.launch {
            try {
                block()
            } catch (exception: Exception) {
                mutable.update {
                    it.copy(errorMessage = exception.message ?: "Relationship action failed.")
                }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun openPart() = action("addPart") {
        // Opening a second draft while one is open fails here and shows as errorMessage. The open
        // draft is left untouched.
        check(mutable.value.draft == null)
        draft(RelationshipDraft())
    }

    fun openAssociation() = action("addGoesWith") {
        check(mutable.value.draft == null)
        draft(RelationshipDraft(relation = RelationshipKind.GoesWith))
    }

    fun existing() = action("chooseExisting") {
        // Switching to choosing an existing Item wipes the target, review, role item and staged
        // new Item, so nothing from a previous path leaks into the Link draft.
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        draft(
            current.copy(
                page = RelationshipPage.Existing,
                targetId = null,
                review = null,
                roleItemId = null,
                action = RelationshipDraftAction.Link,
                newItem = null,
            ),
        )
        // The draft moves to Existing before the options arrive, and options is null until the
        // fetch completes.
        loadOptions()
    }

    /**
     * Unlink has no chooser: the opened Item already names which membership to
     * loosen, so it goes straight to the review.
     */
    fun unlinkPart(targetId: String) = action("unlinkPart") {
        // Unlink drafts start on Loading with no relation given, so they use RelationshipDraft's
        // default relation.
        check(mutable.value.draft == null)
        draft(
            RelationshipDraft(
                page = RelationshipPage.Loading,
                targetId = targetId,
                action = RelationshipDraftAction.Unlink,
            ),
        )
        loadUnlinkReview()
    }

    /**
     * Builds the unlink review for the draft's relation. A Part unlink reviews targetId with null
     * as the second argument, where chooseExisting passes this Item's id. A goes-with unlink
     * reviews the association by its id.
     */
    private suspend fun loadUnlinkReview() {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        val review = when (current.relation) {
            RelationshipKind.Part -> {
                val part = repository.reviewPart(checkNotNull(current.targetId), null)
                // Fails with a readable message when the Item has already left its assembly, for
                // example after another save. The draft then stays on Loading.
                check(part.beforeAssembly != null) { "This Item is no longer Part of an assembly." }
                part
            }
            RelationshipKind.GoesWith ->
                repository.reviewAssociationUnlink(checkNotNull(current.associationId))
        }
        draft(current.copy(page = RelationshipPage.Review, review = review))
    }

    fun unlinkAssociation(associationId: String) = action("unlinkAssociation") {
        check(mutable.value.draft == null)
        draft(
            RelationshipDraft(
                relation = RelationshipKind.GoesWith,
                page = RelationshipPage.Loading,
                action = RelationshipDraftAction.Unlink,
                associationId = associationId,
            ),
        )
        loadUnlinkReview()
    }

    fun editAssociationRole(associationId: String) = action("editRole") {
        check(mutable.value.draft == null)
        draft(
            RelationshipDraft(
                relation = RelationshipKind.GoesWith,
                page = RelationshipPage.Loading,
                action = RelationshipDraftAction.Edit,
                associationId = associationId,
            ),
        )
        loadEditedRole()
    }

    /**
     * Reads this Item's relationships and looks for exactly one goes-with link with the draft's
     * associationId. None, or more than one, raises the not-available error.
     */
    private suspend fun loadEditedRole() {
        val current = checkNotNull(mutable.value.draft)
        val relationships = checkNotNull(repository.relationships(itemId))
        val link = checkNotNull(
            relationships.goesWith.singleOrNull { it.associationId == current.associationId },
        ) { "This association is no longer available." }
        // Prefills the role chooser with the association's current designation, so an edit starts
        // from the saved role and role item.
        draft(
            current.copy(
                page = RelationshipPage.Role,
                targetId = link.other.id,
                role = link.association.designation.role,
                roleItemId = link.association.designation.itemId,
            ),
        )
        // The opened Item comes first and the other end second. setRoleItem accepts only ids from
        // this pair.
        mutable.update { it.copy(roleItems = listOf(relationships.item, link.other)) }
    }

    private suspend fun loadOptions() {
        val current = checkNotNull(mutable.value.draft)
        // Cleared before the fetch so that, while it runs, chooseExisting's checkNotNull on
        // options fails rather than accepting a target from an older list.
        mutable.update { it.copy(options = null, roleItems = null, locations = null) }
        val options = repository.relationshipOptions(itemId, current.relation)
        mutable.update { it.copy(options = options) }
    }

    /**
     * The recovery store is written before the state flow, so a recreated screen never recovers a
     * draft older than the one last shown.
     */
    private fun draft(value: RelationshipDraft?) {
        recovery.write(value)
        mutable.update { it.copy(draft = value) }
    }

    /** Reload the content of the draft's current page from the repository. */
    fun reload() = action("reload") {
        // Without a draft, reload fails and reports the error.
        val current = checkNotNull(mutable.value.draft)
        // Branch order matters. A Create draft on Role falls through to loadRoleItems, and a Link
        // draft on Existing falls to loadOptions. An Edit draft reaches loadEditedRole only while
        // on Loading, and once on Role it reloads through loadRoleItems.
        when {
            current.action == RelationshipDraftAction.Create &&
                current.page in setOf(RelationshipPage.NewItem, RelationshipPage.Location) ->
                loadNewForm()
            current.action == RelationshipDraftAction.Unlink -> loadUnlinkReview()
            // An edit reloads its own fixed pair rather than the options.
            current.page == RelationshipPage.Loading &&
                current.action == RelationshipDraftAction.Edit -> loadEditedRole()
            current.page == RelationshipPage.Role -> loadRoleItems()
            else -> loadOptions()
        }
    }

    fun chooseExisting(targetId: String) = action("reviewPart") {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        // The target must appear in the loaded options. If options are still loading, checkNotNull
        // fails first.
        check(checkNotNull(mutable.value.options).accepts(targetId))
        when (current.relation) {
            RelationshipKind.Part -> {
                val review = repository.reviewPart(targetId, itemId)
                draft(current.copy(page = RelationshipPage.Review, targetId = targetId, review = review))
            }
            RelationshipKind.GoesWith -> {
                // Any earlier role item is dropped, because it may name an Item outside the new
                // pair.
                draft(current.copy(page = RelationshipPage.Role, targetId = targetId, roleItemId = null))
                loadRoleItems()
            }
        }
    }

    /**
     * Rebuilds the pair shown by the role chooser: this Item first, then the other end.
     */
    private suspend fun loadRoleItems() {
        // A recovered new-Item draft may lack the kinds or locations its
        // summary needs; load the new-Item form first.
        if (mutable.value.draft?.action == RelationshipDraftAction.Create &&
            (mutable.value.types.isEmpty() || mutable.value.locations == null)
        ) {
            // Needed because newItemSummary reads both types and locations, and neither is
            // restored from recovery.
            loadNewForm()
        }
        val current = checkNotNull(mutable.value.draft)
        val relationships = checkNotNull(repository.relationships(itemId))
        // Precedence is a staged new Item, then an existing association, then targetId. An edit
        // draft therefore resolves through its associationId even though it also carries a
        // targetId.
        val other = when {
            // A staged new Item is summarised from its own fields.
            current.newItem != null -> newItemSummary(current)
            current.associationId != null ->
                relationships.goesWith
                    .singleOrNull { it.associationId == current.associationId }?.other
                    ?: error("This association is no longer available.")
            else ->
                checkNotNull(repository.relationships(checkNotNull(current.targetId))).item
        }
        mutable.update { it.copy(roleItems = listOf(relationships.item, other)) }
    }

    /**
     * The staged Item seen as a summary, carrying its kind's label and the
     * path of its chosen destination.
     */
    private fun newItemSummary(current: RelationshipDraft): ItemReviewSummary {
        // The destination must already be chosen and locations loaded. The kind must match exactly
        // one loaded type, because single throws on none or several.
        check(current.locationChosen) { "Choose a legal File in location first." }
        val created = checkNotNull(current.newItem)
        val destination = checkNotNull(mutable.value.locations).destination(created.fields.fileIn)
        val kind = mutable.value.types.single { it.id == created.fields.kindId }
        return ItemReviewSummary(created.id, created.name, kind.label, destination.path)
    }

    fun setRole(role: RelationshipRole?) {
        // Runs outside action, so it returns silently with no draft, while busy, or after a save
        // attempt.
        val current = mutable.value.draft ?: return
        if (mutable.value.busy || current.attempted) return
        session.action("relationships.chooseRole")
        // Clearing the role (null) also clears the role item. Choosing any role keeps the role
        // item picked so far.
        draft(current.copy(role = role, roleItemId = role?.let { current.roleItemId }, edited = true))
    }

    fun setRoleItem(itemId: String) {
        val current = mutable.value.draft ?: return
        // A role item can only be picked once a role is set.
        if (mutable.value.busy || current.attempted || current.role == null) return
        // This check runs outside action, so an id not in roleItems throws to the caller instead
        // of becoming errorMessage.
        check(mutable.value.roleItems?.any { it.id == itemId } == true)
        session.action("relationships.chooseRoleItem")
        draft(current.copy(roleItemId = itemId, edited = true))
    }

    fun reviewRole() = action("reviewRole") {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        val role = current.role
        // With a role set, the role item is required. With no role, the designation is (null,
        // null) and no role item is asked for.
        val roleItem = role?.let {
            checkNotNull(current.roleItemId) { "Choose which Item the role describes." }
        }
        val designation = RelationshipDesignation(role, roleItem)
        val review = when (current.action) {
            RelationshipDraftAction.Create ->
                repository.reviewRelatedItem(
                    itemId,
                    current.relation,
                    checkNotNull(current.newItem),
                    designation,
                )
            RelationshipDraftAction.Edit ->
                repository.reviewAssociationRole(checkNotNull(current.associationId), designation)
            RelationshipDraftAction.Link ->
                repository.reviewAssociation(itemId, checkNotNull(current.targetId), designation)
            // Unlink drafts never reach the role page, so reaching this branch shows this message
            // as the error.
            RelationshipDraftAction.Unlink -> error("An unlink has no role review")
        }
        draft(current.copy(page = RelationshipPage.Review, review = review))
    }

    /**
     * Send the current association back to its role chooser, re-loading the
     * item pair so the user can revise role and designated item together.
     */
    fun roleAgain() = action("changeRole") {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        // The review is dropped so that a later save cannot submit the old designation.
        draft(current.copy(page = RelationshipPage.Role, review = null))
        loadRoleItems()
    }

    /** Stage a new Item as the other end, kind-first. */
    fun createNew() = action("createNew") {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        val types = repository.getTypes()
        val owners = repository.getOwners()
        // Both lists must be non-empty, because the defaults below take their first entries.
        check(types.isNotEmpty() && owners.isNotEmpty()) {
            "This Inventory needs a Kind and an Owner before adding an Item."
        }
        // Name and description start empty. The kind defaults to the catch-all type, or else the
        // first type. The owner defaults to the default owner, or else the first owner.
        val fields = AddItemFields(
            "",
            "",
            (types.firstOrNull { it.isCatchAll } ?: types.first()).id,
            (owners.firstOrNull { it.isDefault } ?: owners.first()).id,
            null,
            null,
            emptyList(),
        )
        // The relation stays as the draft had it, so the same staging serves both Parts and
        // goes-with Items.
        draft(
            current.copy(
                page = RelationshipPage.NewItem,
                targetId = null,
                review = null,
                action = RelationshipDraftAction.Create,
                associationId = null,
                roleItemId = null,
                newItem = RetainedAddItem(Store.id(), fields, emptyList()),
            ),
        )
        mutable.update { it.copy(types = types, owners = owners) }
        // Runs after types are stored, using the staged kind to fetch destinations and take the
        // suggested one.
        loadNewLocations()
    }

    private suspend fun loadNewForm() {
        val types = repository.getTypes()
        val owners = repository.getOwners()
        check(types.isNotEmpty() && owners.isNotEmpty()) {
            "This Inventory needs a Kind and an Owner before adding an Item."
        }
        val current = checkNotNull(mutable.value.draft)
        val item = checkNotNull(current.newItem)
        // Only blank kind or owner ids are replaced, so a recovered draft keeps the user's choices
        // even if the lists have changed.
        val fields = item.fields.copy(
            kindId = item.fields.kindId.ifBlank {
                (types.firstOrNull { it.isCatchAll } ?: types.first()).id
            },
            ownerId = item.fields.ownerId.ifBlank {
                (owners.firstOrNull { it.isDefault } ?: owners.first()).id
            },
        )
        mutable.update { it.copy(types = types, owners = owners) }
        draft(current.copy(newItem = item.copy(fields = fields)))
        loadNewLocations()
    }

    /**
     * Destinations depend on the staged kind, which is why chooseKind calls this again.
     */
    private suspend fun loadNewLocations() {
        val current = checkNotNull(mutable.value.draft)
        val item = checkNotNull(current.newItem)
        val locations = repository.relatedItemLocations(itemId, item.fields.kindId)
        // Judged against the File-in value held before this reload.
        val retain = locations.accepts(item.fields.fileIn)
        val suggested = locations.suggested
        // Until the user has chosen a destination, the suggestion is taken.
        val record = if (!current.locationChosen && suggested != null) {
            item.copy(fields = item.fields.copy(fileIn = suggested.id))
        } else {
            item
        }
        mutable.update { it.copy(locations = locations) }
        // A chosen destination stays chosen only while it is still accepted.
        val chosen = if (current.locationChosen) retain else suggested != null
        draft(current.copy(newItem = record, locationChosen = chosen))
    }

    fun setNewName(name: String) = changeNewItem("editNewItem") { it.copy(name = name) }

    fun setNewDescription(description: String) =
        changeNewItem("editNewItem") { it.copy(description = description) }

    /**
     * The owner is checked against the loaded owners outside action, so an unknown id throws to
     * the caller.
     */
    fun setNewOwner(ownerId: String) {
        check(mutable.value.owners.any { it.id == ownerId })
        changeNewItem("editNewItem") { it.copy(ownerId = ownerId) }
    }

    /**
     * Shared by the synchronous field setters. It is ignored with no draft, while busy or after a
     * save attempt, and fails if no new Item is staged. Every change marks the draft edited.
     */
    private fun changeNewItem(action: String, change: (AddItemFields) -> AddItemFields) {
        val current = mutable.value.draft ?: return
        if (mutable.value.busy || current.attempted) return
        val item = checkNotNull(current.newItem)
        session.action("relationships.$action")
        draft(current.copy(newItem = item.copy(fields = change(item.fields)), edited = true))
    }

    fun chooseKind(kindId: String) = action("chooseKind") {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted && mutable.value.types.any { it.id == kindId })
        val item = checkNotNull(current.newItem)
        draft(
            current.copy(
                newItem = item.copy(fields = item.fields.copy(kindId = kindId)),
                locationChosen = false,
                edited = true,
            ),
        )
        loadNewLocations()
    }

    fun openLocations() = action("chooseLocation") {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        draft(current.copy(page = RelationshipPage.Location))
        loadNewLocations()
    }

    fun chooseLocation(destinationId: String?) {
        val current = mutable.value.draft ?: return
        if (mutable.value.busy || current.attempted) return
        // A null destination is allowed only if locations accepts null.
        check(checkNotNull(mutable.value.locations).accepts(destinationId))
        val item = checkNotNull(current.newItem)
        session.action("relationships.locationChosen")
        // Choosing a destination returns straight to the new-Item form with the choice marked as
        // deliberate.
        draft(
            current.copy(
                page = RelationshipPage.NewItem,
                newItem = item.copy(fields = item.fields.copy(fileIn = destinationId)),
                locationChosen = true,
                edited = true,
            ),
        )
    }

    fun reviewNewItem() = action("reviewNewItem") {
        val current = checkNotNull(mutable.value.draft)
        // Reviewing needs a chosen destination, so a staged Item with no accepted location stays
        // on its form.
        check(!current.attempted && current.locationChosen)
        when (current.relation) {
            // A Part has no role to choose, so the staged Item reviews directly.
            RelationshipKind.Part -> {
                val review = repository.reviewRelatedItem(
                    itemId,
                    RelationshipKind.Part,
                    checkNotNull(current.newItem),
                    RelationshipDesignation(null, null),
                )
                draft(current.copy(page = RelationshipPage.Review, review = review))
            }
            RelationshipKind.GoesWith -> {
                // A goes-with new Item still needs a role, so it goes to the chooser, and
                // reviewRole later builds its review.
                draft(current.copy(page = RelationshipPage.Role))
                loadRoleItems()
            }
        }
    }

    fun editNewItem() = action("editNewItem") {
        val current = checkNotNull(mutable.value.draft)
        check(!current.attempted)
        draft(current.copy(page = RelationshipPage.NewItem, review = null))
        // Refreshes types, owners and locations, since the stored lists may have changed while the
        // review was open.
        loadNewForm()
    }

    fun save() = action("confirm") {
        val current = checkNotNull(mutable.value.draft)
        val review = checkNotNull(current.review)
        // attempted is persisted before the repository call, so setters and most actions refuse to
        // change the draft while the save runs.
        draft(current.copy(attempted = true))
        try {
            repository.saveRelationshipReview(review)
        } catch (exception: StaleRelationshipReview) {
            // The review went stale: drop it and return to the page it was
            // made from, reloaded, with the error shown.
            when {
                current.action == RelationshipDraftAction.Create -> {
                    draft(current.copy(page = RelationshipPage.NewItem, review = null, attempted = false))
                    loadNewForm()
                }
                current.action == RelationshipDraftAction.Unlink -> {
                    draft(current.copy(page = RelationshipPage.Loading, review = null, attempted = false))
                    loadUnlinkReview()
                }
                current.relation == RelationshipKind.GoesWith -> {
                    draft(current.copy(page = RelationshipPage.Role, review = null, attempted = false))
                    loadRoleItems()
                }
                else -> {
                    draft(current.copy(page = RelationshipPage.Existing, review = null, attempted = false))
                    loadOptions()
                }
            }
            // Set after the reload, so the stale-review message is the one left showing.
            mutable.update { it.copy(errorMessage = exception.message) }
            // Skips clearing the draft and onChanged, because nothing was saved.
            return@action
        }
        // On success the draft and its loaded lists are dropped, and onChanged lets the owner
        // refresh.
        draft(null)
        mutable.update { it.copy(options = null, roleItems = null, locations = null) }
        onChanged()
    }

    /**
     * Discards the draft without saving. It is ignored only while busy, and it calls onChanged
     * even when nothing changed.
     */
    fun close() {
        if (mutable.value.busy) return
        session.action("relationships.close")
        draft(null)
        mutable.update { it.copy(options = null, errorMessage = null, roleItems = null, locations = null) }
        onChanged()
    }
}
