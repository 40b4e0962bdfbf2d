/*
 * Bridges the app's screens and the shared Store. Reads turn InventorySnapshots into Inventory,
 * NodeType, Item, Photo, search and breadcrumb objects. Writes (inventory creation, catalog
 * changes, item saves, moves and photo edits) become Store calls. Before each store call,
 * personFor(inv) finds the person that owns the inventory, and most successful writes end with
 * changes.notifyLocalIntent(). The Store is built lazily on first use, and its terminal callback
 * feeds personDeletionChanges. Methods that must read and write as one step hold
 * synchronized(store).
 */
package com.norsarix.app.data.repository

import android.content.Context
import android.net.Uri

import com.norsarix.app.ai.RetainedAnalysisDraftCodec
import com.norsarix.app.ai.RetainedBatchDraftCodec
import com.norsarix.app.ai.RetainedBatchShotStatus
import com.norsarix.app.data.model.BreadcrumbItem
import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.InventoryCreationCodec
import com.norsarix.app.data.model.InventoryLocation
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.ItemCreateRequest
import com.norsarix.app.data.model.ItemSearchResult
import com.norsarix.app.data.model.ItemUpdateRequest
import com.norsarix.app.data.model.NodeContainment
import com.norsarix.app.data.model.NodeType
import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.model.Owner
import com.norsarix.app.data.model.PendingClientWorkCodec
import com.norsarix.app.data.model.PendingInventoryCreation
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.app.data.model.Photo
import com.norsarix.app.data.model.SetupPreset
import com.norsarix.app.data.model.SetupPresetCodec
import com.norsarix.app.data.model.TypeField
import com.norsarix.app.portrait.InventoryPhotoInputs
import com.norsarix.reconciliation.CatalogChange
import com.norsarix.reconciliation.CatalogChangeOutcome
import com.norsarix.reconciliation.CatalogRead
import com.norsarix.reconciliation.Containment
import com.norsarix.reconciliation.DefinitionControl
import com.norsarix.reconciliation.DetailValues
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.OperationId
import com.norsarix.reconciliation.ReconciliationResult
import com.norsarix.reconciliation.Search
import com.norsarix.reconciliation.SetupAssignment
import com.norsarix.reconciliation.SetupAssignmentId
import com.norsarix.reconciliation.SetupCustomization
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.SnapshotFiling
import com.norsarix.reconciliation.StarterSetupRequest
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.ItemEditPatch
import com.norsarix.storage.NewInventoryDocument
import com.norsarix.storage.NewItemDocument
import com.norsarix.storage.ReplicaOperationDescriptor
import com.norsarix.storage.Store
import com.norsarix.storage.analysisDraft
import com.norsarix.storage.applyCatalogChange
import com.norsarix.storage.batchDraft
import com.norsarix.storage.clientErasureCompleted
import com.norsarix.storage.createWithReceipt
import com.norsarix.storage.pendingCloudCreation
import com.norsarix.storage.replaceItemPhotos
import com.norsarix.storage.requireCloudPersonAvailable
import com.norsarix.storage.saveItemEdit
import com.norsarix.storage.saveItemMove
import com.norsarix.storage.saveNewItem

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class LocalInventories @Inject constructor(
    @ApplicationContext private val context: Context,
    private val changes: DataChangeNotifier = DataChangeNotifier(),
) {
    // Replays the latest terminal signal raised by the store.
    private val terminalChanges = MutableSharedFlow<Unit>(replay = 1)
    /**
     * With replay = 1, a collector that subscribes after the store raised its signal still gets
     * that signal once.
     */
    val personDeletionChanges: SharedFlow<Unit> = terminalChanges.asSharedFlow()
    val store: Store by lazy {
        // tryEmit into a replay-1 flow never suspends, so the store can raise the signal from any
        // thread without a coroutine.
        Store(context) { terminalChanges.tryEmit(Unit) }
    }
    /**
     * This is a getter, so every read asks the store again, while source is fixed at its first
     * read.
     */
    val person: String get() = store.localPerson()
    val source: String by lazy { store.localSource() }
    val presets: List<SetupPreset> by lazy { SetupPresetCodec.catalog(Setups.presets()) }

    /** Binds further work to this person again; fails when the person was deleted or signed out here. */
    fun rebind(person: String) = store.requireCloudPersonAvailable(person)

    fun checkScope(scope: InventoryScope) {
        check(scope.source == source) { "This work belongs to a different Client." }
    }

    /**
     * Local snapshots come first, so distinctBy keeps the local copy when a person list holds the
     * same id. distinct() avoids querying the same person twice when connectedPerson equals
     * person.
     */
    fun all(connectedPerson: String? = null): List<Inventory> =
        (store.localInventorySnapshots() + listOfNotNull(person, connectedPerson).distinct().flatMap {
            store.inventorySnapshots(it)
        }).distinctBy { it.id }.map(::inventory)

    /**
     * The item count covers every item in the snapshot, not only top-level ones. The
     * pending-creation flag is looked up only for cloud inventories and is false for local ones.
     */
    internal fun inventory(snapshot: InventorySnapshot): Inventory {
        val storage = store.storageMode(personFor(snapshot.id), snapshot.id)
        return Inventory(snapshot.id, snapshot.name, "", "", when (storage) {
            InventoryStorageMode.Cloud -> InventoryStorage.Cloud
            InventoryStorageMode.Local -> InventoryStorage.Local
        }, snapshot.items.size, storage == InventoryStorageMode.Cloud && store.pendingCloudCreation(personFor(snapshot.id), snapshot.id))
    }
    fun personFor(inv: String): String = store.inventoryPerson(inv)
    fun snapshot(inv: String): InventorySnapshot = store.inventorySnapshot(personFor(inv), inv)
    fun photoInputs(inv: String): InventoryPhotoInputs = InventoryPhotoInputs(context, store, inv)
    /**
     * Holding the store lock keeps the batch draft and the shot draft consistent with each other.
     * The shot must still be Retained in this batch, and its analysis draft must name the same
     * batch. Its original image is then written to cacheDir/batch-shots/<inv>/<shot>.jpg,
     * replacing any earlier copy.
     */
    fun batchShotPhoto(inv: String, batch: String, shot: String): File = synchronized(store) {
        val person = personFor(inv)
        val batchDraft = RetainedBatchDraftCodec.decode(store.batchDraft(person, inv, batch))
        check(batchDraft.shots[shot] == RetainedBatchShotStatus.Retained) { "This Shot is no longer in the Batch." }
        val draft = RetainedAnalysisDraftCodec.decode(store.analysisDraft(person, inv, shot))
        check(draft.batchId == batch) { "This Shot belongs to a different Batch." }
        File(context.cacheDir, "batch-shots/$inv/$shot.jpg").apply {
            parentFile!!.mkdirs()
            writeBytes(draft.originalImageBytes())
        }
    }

    /**
     * Creation can be retried safely: the request id without hyphens becomes the inventory id (for
     * example "ab-12" becomes "ab12") and keys a receipt saved with the inventory.
     */
    fun create(pending: PendingInventoryCreation): Inventory {
        check(pending.source == source) { "Check failed." }
        val id = pending.request.requestId.replace("-", "")
        // An existing receipt means this creation was already saved.
        store.metadata("creation:$id")?.let { receipt ->
            check(receipt == InventoryCreationCodec.encode(pending)) { "Check failed." }
            // A replay announces local work again only while the cloud creation is still pending.
            return inventory(snapshot(id)).also { if (it.pendingCloudCreation) changes.notifyLocalIntent() }
        }
        val selection = checkNotNull(pending.request.setup)
        // The selection must name the exact preset id and version loaded in pending, so a preset
        // changed after it was chosen is rejected.
        check(selection.presetId == pending.preset.id && selection.version == pending.preset.version) {
            "Reload the selected Setup before saving."
        }
        // Presets with a native setup are customized only when either key list was given.
        // Otherwise the base is used unchanged. Presets without one are built by Setups.starter.
        // Both paths tie the setup to this inventory's id.
        val setup = pending.preset.nativeSetup?.let { base ->
            val customized = if (selection.retainedKindKeys != null || selection.containerKindKeys != null) Setups.customize(
                SetupCustomization(
                    base,
                    selection.retainedKindKeys?.map(::KindId),
                    selection.containerKindKeys?.map(::KindId),
                ),
            ) else base
            Setups.assign(SetupAssignment(customized, SetupAssignmentId(id)))
        } ?: Setups.starter(
            StarterSetupRequest(
                selection.presetId,
                selection.version,
                selection.retainedKindKeys,
                selection.containerKindKeys,
                SetupAssignmentId(id),
            ),
        )
        // A fresh id for the inventory's first Owner.
        val owner = Store.id()
        // The location may differ from pending.location; see creationLocation.
        val location = creationLocation(pending)
        // The receipt is written by the same call as the inventory, under the key that the check
        // above reads on a retry.
        store.createWithReceipt(
            location.personId,
            when (location.storage) {
                InventoryStorage.Cloud -> InventoryStorageMode.Cloud
                InventoryStorage.Local -> InventoryStorageMode.Local
            },
            NewInventoryDocument(id, pending.request.name, setup, owner, "me", location.personId),
            "creation:$id",
            InventoryCreationCodec.encode(pending),
        )
        // Only cloud creations signal pending work; a local creation has nothing to send.
        if (location.storage == InventoryStorage.Cloud) changes.notifyLocalIntent()
        return inventory(snapshot(id))
    }

    /**
     * Records the creation key of the cloud Inventory a connection makes of a local one, where its
     * local creation left none: the store reads it when it attributes the tracking Owner.
     */
    fun rememberInventoryOnboardingCreationKey(pending: PendingInventoryOnboarding) = synchronized(store) {
        val key = "creation:${pending.inventoryId}"
        // Writes only for ConnectLocal and only when no receipt exists, so an existing creation
        // receipt is never overwritten.
        if (pending.choice == OnboardingChoice.ConnectLocal && store.metadata(key) == null) store.saveMetadata(key, PendingClientWorkCodec.onboarding(pending))
    }

    internal fun creationLocation(pending: PendingInventoryCreation): InventoryLocation {
        check(pending.source == source) { "Check failed." }
        val expected = pending.location
        // A local inventory whose person was erased moves to the current person.
        return if (expected.storage == InventoryStorage.Local && store.clientErasureCompleted(expected.personId)) expected.copy(personId = person) else expected
    }

    /**
     * The lock keeps other locked work from running between the rename and the re-read, so the
     * result reflects this rename.
     */
    fun renameInventory(inv: String, name: String): Inventory = synchronized(store) {
        apply(inv, CatalogChange.RenameInventory(name))
        inventory(snapshot(inv))
    }

    fun apply(inv: String, change: CatalogChange, actionId: OperationId? = null) {
        val result = if (actionId == null) {
            store.applyCatalogChange(personFor(inv), inv, change)
        } else {
            store.applyCatalogChange(personFor(inv), inv, change, actionId)
        }
        // Listeners are notified before the outcome is checked, so they hear of the change even
        // when this method then throws Withdrawn or NeedsReview.
        changes.notifyLocalIntent()
        when (result) {
            CatalogChangeOutcome.Applied -> Unit
            CatalogChangeOutcome.Withdrawn -> throw CatalogActionUnavailable.Withdrawn
            is CatalogChangeOutcome.NeedsReview -> throw CatalogActionUnavailable.NeedsReview(result.problem)
        }
    }
    private fun submit(inv: String, operation: ReplicaOperationDescriptor): ReconciliationResult =
        store.submit(personFor(inv), inv, operation).also { changes.notifyLocalIntent() }

    fun resume(inv: String) {
        // Each stored draft is submitted again in store order, and each submission raises its own
        // notification.
        store.drafts(personFor(inv), inv).forEach { submit(inv, it) }
    }
    /**
     * Types follow kindOrder, with the list index as their position. Retired details are hidden
     * and the rest renumbered from 0. Only Choice controls get choices, and an option with retired
     * null counts as active. Date fields get day, month and year units. getValue throws if
     * kindOrder names a kind missing from kinds.
     */
    fun types(inv: String): List<NodeType> = snapshot(inv).setup.let { setup ->
        setup.metadata.kindOrder.mapIndexed { index, kind ->
            val body = setup.kinds.getValue(kind)
            val kindId = kind.value
            NodeType(kindId, body.label, setup.metadata.icons[kind], false, index, "", body.details.filterNot { it.retired }.mapIndexed { order, field ->
                    val choices = (field.control as? DefinitionControl.Choice)?.options?.filter { it.retired != true }?.map { it.label }
                    TypeField(order.toLong(), field.id.value, field.control.wireName, choices, false, order, field.label, setup.metadata.initialUnits[field.id], DetailValues.compatibleUnits(quantity = (field.control as? DefinitionControl.Number)?.quantity?.wireName), if (field.control == DefinitionControl.Date) listOf("day", "month", "year") else emptyList())
                }, isCatchAll = setup.metadata.catchAll == kind, containment = when (val containment = body.contains) {
                Containment.AnyKind -> NodeContainment.AnyKind
                is Containment.Selected -> if (containment.kinds.isEmpty()) NodeContainment.NoKinds else NodeContainment.SelectedKinds
            }, rootAllowed = body.root)
        }
    }

    /**
     * A null kind asks for top-level items, so only root-allowed types qualify. Otherwise the
     * parent kind's containment filters the list, keeping types' order.
     */
    fun allowed(inv: String, kind: String?): List<NodeType> =
        types(inv).let { from ->
            if (kind == null) from.filter { it.rootAllowed }
            else when (val containment = snapshot(inv).setup.kinds.getValue(KindId(kind)).contains) {
                Containment.AnyKind -> from
                is Containment.Selected -> from.filter { KindId(it.id) in containment.kinds }
            }
        }
    fun owners(inv: String): List<Owner> =
        CatalogRead.owners(snapshot(inv)).map { Owner(it.id.value, it.name, it.isDefault) }
    fun item(inv: String, id: String): Item = itemFrom(snapshot(inv), id)

    private fun itemFrom(snapshot: InventorySnapshot, id: String): Item =
        snapshot.item(id).let { item ->
            val parent = (item.filing as? SnapshotFiling.InItem)?.itemId
            // The first photo is the cover, matching the index-0 primary flag in photos().
            val cover = item.photos.firstOrNull()
            Item(id, snapshot.id, parent, item.ownerId, item.kindId, item.name, item.description, snapshot.children(id).size, item.photos.size, cover?.id)
        }
    fun items(inv: String, parent: String?): List<Item> = snapshot(inv).let { value ->
        value.children(parent).map { itemFrom(value, it.id) }
    }
    fun needsLocation(inv: String): List<Item> = snapshot(inv).let { value ->
        value.needsLocation().map { itemFrom(value, it.id) }
    }
    /**
     * Keeps only the items from the richer search results, in the same order.
     */
    fun search(inv: String, query: String): List<Item> = searchResults(inv, query).map { it.item }
    fun searchResults(
        inv: String,
        query: String,
        kindIds: List<String> = emptyList(),
        ownerIds: List<String> = emptyList(),
    ): List<ItemSearchResult> = snapshot(inv).let { value ->
        Search.project(value, query, kindIds, ownerIds).map { result ->
            ItemSearchResult(
                item = itemFrom(value, result.id),
                kind = result.kind,
                path = result.path,
                matchField = result.matchField,
                snippet = result.snippet,
                nameSpans = result.nameSpans,
                snippetSpans = result.snippetSpans,
            )
        }
    }

    fun path(inv: String, id: String): List<BreadcrumbItem> = snapshot(inv).let { value ->
        buildList {
            // Walks upward through filings from the item to the top, collecting each item, then
            // reverses. For C inside B inside root A, the result is [A, B, C].
            var current: String? = id
            while (current != null) {
                val item = itemFrom(value, current)
                add(BreadcrumbItem(item.id, item.name, item.typeId))
                when (val filing = value.item(current).filing) {
                    SnapshotFiling.InventoryRoot -> current = null
                    is SnapshotFiling.InItem -> current = filing.itemId
                    is SnapshotFiling.NeedsLocation -> {
                        // A needs-location item gets a synthetic crumb with a null id, so X yields
                        // ["Needs a location", X].
                        add(BreadcrumbItem(null, "Needs a location", ""))
                        current = null
                    }
                }
            }
        }.reversed()
    }

    fun createItem(
        inv: String,
        request: ItemCreateRequest,
        file: File? = null,
        actionId: String = Store.id(),
    ): Item {
        val person = personFor(inv)
        val value = snapshot(inv)
        store.saveNewItem(
            person,
            inv,
            NewItemDocument(
                actionId,
                request.name,
                request.description.orEmpty(),
                request.typeId,
                request.ownerId ?: value.defaultOwnerId,
                request.parentId,
            ),
            file?.readBytes(),
        )
        changes.notifyLocalIntent()
        return item(inv, actionId)
    }

    fun update(inv: String, id: String, request: ItemUpdateRequest): Item {
        val person = personFor(inv)
        // A move and an edit cannot share a request: when parentId is set, name, description and
        // ownerId must all be null.
        check(request.parentId == null || listOf(request.name, request.description, request.ownerId).count { it != null } == 0) { "Move separately from editing this Item." }
        val parentId = request.parentId
        if (parentId != null) {
            // The move API takes a list; a single item is passed as a one-element list.
            store.saveItemMove(person, inv, listOf(id), parentId)
        } else {
            // Each edit gets a fresh command id from Store.id().
            store.saveItemEdit(person, inv, id, Store.id(), ItemEditPatch(request.name, request.description, request.ownerId))
        }
        changes.notifyLocalIntent()
        return item(inv, id)
    }

    fun photos(inv: String, item: String): List<Photo> = snapshot(inv).item(item).let { value ->
        value.photos.mapIndexed { index, photo -> Photo(photo.id, item, photo.blobId, photo.mediaType, index == 0, false, "") }
    }
    fun attach(inv: String, item: String, file: File): Photo {
        val commandId = Store.id()
        val person = personFor(inv)
        // The bytes are staged under a lease named by commandId. The finally releases that lease
        // whether or not the photo list is replaced.
        val staged = store.stagePhoto(person, inv, commandId, file.readBytes())
        try {
            // The staged photo is appended after the current photos, so on success it is last,
            // which is what the return reads.
            store.replaceItemPhotos(person, inv, item, snapshot(inv).item(item).photos + staged, commandId)
        } finally {
            store.releaseLease(person, inv, commandId)
        }
        changes.notifyLocalIntent()
        return photos(inv, item).last()
    }
    fun reorder(inv: String, item: String, ids: List<String>): List<Photo> {
        val existing = snapshot(inv).item(item).photos
        // Equal sizes and equal id sets make ids an exact reordering. For existing [a, b], the ids
        // [a, a] fail because {a} differs from {a, b}.
        check(ids.size == existing.size && ids.toSet() == existing.map { it.id }.toSet()) { "Choose each Photo once." }
        val photos = ids.map { id -> existing.single { it.id == id } }
        store.replaceItemPhotos(personFor(inv), inv, item, photos)
        changes.notifyLocalIntent()
        return photos(inv, item)
    }

    fun deletePhoto(inv: String, photo: String) {
        // The photo is looked up across the snapshot, so the caller needs only the photo id; its
        // owning item is rewritten without it.
        val (item, _) = snapshot(inv).photo(photo)
        store.replaceItemPhotos(personFor(inv), inv, item.id, item.photos.filterNot { it.id == photo })
        changes.notifyLocalIntent()
    }
    fun photoUrl(inv: String, photo: String): String = Uri.Builder().scheme("content").authority("${context.packageName}.inventory-photos").appendPath(inv).appendPath(photo).build().toString()
}
