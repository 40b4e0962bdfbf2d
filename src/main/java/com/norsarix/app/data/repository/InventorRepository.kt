/*
 * Exposes one selected inventory's local store, catalog, optional AI service and photo cropper as
 * suspend operations for the UI. An injected instance has no scope; forSelectedInventory and
 * forInventory build bound copies, and most members reach the store through the `local` getter,
 * which re-checks the bound scope on each access. A typical call switches to the IO dispatcher,
 * resolves the person for the inventory id, calls a store function and decodes the stored document
 * through a codec into UI types. Multi-step flows (batch shots, AI analysis drafts, refinements,
 * manual adds, corrections and reviews) keep their progress in the store under string handles, so
 * each step reloads the retained draft, checks its status and records a result or a failure.
 * Writes that change inventory data tell the DataChangeNotifier, some of them in finally blocks.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.ai.AddCorrectionMapping
import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.ai.AiAccess
import com.norsarix.app.ai.AiAction
import com.norsarix.app.ai.AiCropCodec
import com.norsarix.app.ai.AiCropInput
import com.norsarix.app.ai.AiCrops
import com.norsarix.app.ai.AiFailure
import com.norsarix.app.ai.AiHttpCodec
import com.norsarix.app.ai.AiJson
import com.norsarix.app.ai.AiRequest
import com.norsarix.app.ai.AiResult
import com.norsarix.app.ai.AiRole
import com.norsarix.app.ai.AiShots
import com.norsarix.app.ai.InventoryAi
import com.norsarix.app.ai.RefinementContext
import com.norsarix.app.ai.RetainedAddCorrection
import com.norsarix.app.ai.RetainedAddCorrectionCodec
import com.norsarix.app.ai.RetainedAddDraft
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.ai.RetainedAddItem
import com.norsarix.app.ai.RetainedAnalysisDraft
import com.norsarix.app.ai.RetainedAnalysisDraftCodec
import com.norsarix.app.ai.RetainedAnalysisStatus
import com.norsarix.app.ai.RetainedBatchDraft
import com.norsarix.app.ai.RetainedBatchDraftCodec
import com.norsarix.app.ai.RetainedBatchShotStatus
import com.norsarix.app.ai.RetainedRefinementStatus
import com.norsarix.app.data.model.BreadcrumbItem
import com.norsarix.app.data.model.Inventory
import com.norsarix.app.data.model.Item
import com.norsarix.app.data.model.ItemCreateRequest
import com.norsarix.app.data.model.ItemSearchResult
import com.norsarix.app.data.model.ItemUpdateRequest
import com.norsarix.app.data.model.NodeType
import com.norsarix.app.data.model.Owner
import com.norsarix.app.data.model.Photo
import com.norsarix.app.data.model.RetainedAddCodec
import com.norsarix.app.data.model.RetainedAddSummary
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.data.model.SetupDraft
import com.norsarix.app.data.model.SetupPreset
import com.norsarix.app.data.model.SetupReview
import com.norsarix.app.data.model.SetupReviewCodec
import com.norsarix.app.portrait.AndroidPhotoCropper
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.portrait.InventoryPhotoInputs
import com.norsarix.app.portrait.PhotoCropper
import com.norsarix.app.ui.correction.CorrectionCodec
import com.norsarix.app.ui.correction.CorrectionDraft
import com.norsarix.app.ui.correction.CorrectionFilingOptions
import com.norsarix.app.ui.correction.CorrectionMapping
import com.norsarix.app.ui.correction.CorrectionProposals
import com.norsarix.app.ui.correction.CorrectionReplacement
import com.norsarix.app.ui.correction.CorrectionReview
import com.norsarix.app.ui.editor.DetailManagementCodec
import com.norsarix.app.ui.editor.DetailManagementReview
import com.norsarix.app.ui.editor.DetailManagementSnapshot
import com.norsarix.app.ui.editor.DetailProjectionRow
import com.norsarix.app.ui.editor.DetailPromotionCandidate
import com.norsarix.app.ui.editor.DetailPromotionSelection
import com.norsarix.app.ui.editor.ItemEditorChanges
import com.norsarix.app.ui.editor.ItemEditorCodec
import com.norsarix.app.ui.editor.ItemEditorOwner
import com.norsarix.app.ui.editor.ItemEditorSnapshot
import com.norsarix.app.ui.relationships.RelationshipCodec
import com.norsarix.app.ui.relationships.RelationshipReview
import com.norsarix.app.ui.relationships.RelationshipReviewBody
import com.norsarix.reconciliation.AiFact
import com.norsarix.reconciliation.AiFacts
import com.norsarix.reconciliation.DeleteReview
import com.norsarix.reconciliation.DetailDraftItem
import com.norsarix.reconciliation.Details
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.Locations
import com.norsarix.reconciliation.MoveOptions
import com.norsarix.reconciliation.MoveReview
import com.norsarix.reconciliation.RelatedItemLocations
import com.norsarix.reconciliation.RelationshipDesignation
import com.norsarix.reconciliation.RelationshipKind
import com.norsarix.reconciliation.RelationshipOptions
import com.norsarix.reconciliation.RelationshipProjection
import com.norsarix.reconciliation.Relationships
import com.norsarix.reconciliation.Setup
import com.norsarix.storage.AddDraftConflict
import com.norsarix.storage.AddDraftFields
import com.norsarix.storage.AnalysisAction
import com.norsarix.storage.AnalysisProposal
import com.norsarix.storage.AnalysisRefinementRequest
import com.norsarix.storage.AnalysisRequest
import com.norsarix.storage.AnalysisTurn
import com.norsarix.storage.AnalysisTurnRole
import com.norsarix.storage.Store
import com.norsarix.storage.addCorrection
import com.norsarix.storage.addDraft
import com.norsarix.storage.addDraftPhoto
import com.norsarix.storage.adoptAddCrop
import com.norsarix.storage.analysisDraft
import com.norsarix.storage.analysisItems
import com.norsarix.storage.applyAddCorrection
import com.norsarix.storage.applyBatchCorrection
import com.norsarix.storage.batchDraft
import com.norsarix.storage.beginAddCorrection
import com.norsarix.storage.beginAddDraft
import com.norsarix.storage.beginAnalysisDraft
import com.norsarix.storage.beginAnalysisRefinement
import com.norsarix.storage.beginBatchDraft
import com.norsarix.storage.beginCorrection
import com.norsarix.storage.beginCorrectionReplacement
import com.norsarix.storage.cancelAddCorrection
import com.norsarix.storage.captureBatchShot
import com.norsarix.storage.changeAddCorrectionLocation
import com.norsarix.storage.changeAddCorrectionMapping
import com.norsarix.storage.changeCorrectionLocation
import com.norsarix.storage.changeCorrectionMapping
import com.norsarix.storage.chooseAddCorrectionKind
import com.norsarix.storage.chooseCorrectionKinds
import com.norsarix.storage.closeBatchEditor
import com.norsarix.storage.correctionDraft
import com.norsarix.storage.correctionFiling
import com.norsarix.storage.correctionProposals
import com.norsarix.storage.correctionReview
import com.norsarix.storage.discardAddDraft
import com.norsarix.storage.discardAnalysisDraft
import com.norsarix.storage.discardAnalysisItem
import com.norsarix.storage.discardBatchShot
import com.norsarix.storage.discardBatchShots as storeDiscardBatchShots
import com.norsarix.storage.discardCorrectionDraft
import com.norsarix.storage.editorSnapshot
import com.norsarix.storage.failAddDraft
import com.norsarix.storage.failAnalysisDraft
import com.norsarix.storage.findAddDraft
import com.norsarix.storage.finishAddDraft
import com.norsarix.storage.finishAnalysisDraft
import com.norsarix.storage.finishBatchDraft as storeFinishBatchDraft
import com.norsarix.storage.keepAnalysisSuggestions
import com.norsarix.storage.keepEditingCorrectionDraft
import com.norsarix.storage.prepareAnalysisItems
import com.norsarix.storage.prepareAnalysisShot
import com.norsarix.storage.promotionCandidates
import com.norsarix.storage.recordAnalysisRefinement
import com.norsarix.storage.recordAnalysisResult
import com.norsarix.storage.resolveAddConflict
import com.norsarix.storage.retainAddCrop
import com.norsarix.storage.retainAddEditor
import com.norsarix.storage.retainAnalysisRefinementText
import com.norsarix.storage.retainBatchEditor
import com.norsarix.storage.retainBatchItem
import com.norsarix.storage.retainBatchSnapshot
import com.norsarix.storage.retainManualAdd
import com.norsarix.storage.retainedAdds
import com.norsarix.storage.retryBatchAnalysis
import com.norsarix.storage.reviewAssociation
import com.norsarix.storage.reviewAssociationRole
import com.norsarix.storage.reviewAssociationUnlink
import com.norsarix.storage.reviewChoice
import com.norsarix.storage.reviewCorrectionDraft
import com.norsarix.storage.reviewDelete
import com.norsarix.storage.reviewMove
import com.norsarix.storage.reviewPart
import com.norsarix.storage.reviewPromotion
import com.norsarix.storage.reviewRelatedItem
import com.norsarix.storage.reviewRetirement
import com.norsarix.storage.reviewSetup
import com.norsarix.storage.saveAddDraft
import com.norsarix.storage.saveCorrectionReview
import com.norsarix.storage.saveDeleteReview
import com.norsarix.storage.saveDetailReview
import com.norsarix.storage.saveEditor
import com.norsarix.storage.saveMoveReview
import com.norsarix.storage.saveRelationshipReview
import com.norsarix.storage.saveSetupReview
import com.norsarix.storage.useAnalysisRefinement
import java.io.File
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null boundScope marks an unbound instance: any member that needs the inventory id or scope
 * throws "Choose an Inventory first." until a bound copy is made. Bound copies are new instances
 * that share the notifier, catalog, AI service and cropper with the instance they came from.
 */
@Singleton
class InventorRepository private constructor(
    private val dataChangeNotifier: DataChangeNotifier,
    private val catalog: InventoryCatalog,
    private val boundScope: InventoryScope?,
    private val ai: InventoryAi?,
    private val photoCropper: PhotoCropper,
) {
    /**
     * Injection always builds the unbound form. Without an InventoryAi, AI calls report
     * SignInRequired, and cropping falls back to AndroidPhotoCropper.
     */
    @Inject
    constructor(
        dataChangeNotifier: DataChangeNotifier,
        catalog: InventoryCatalog,
        ai: InventoryAi? = null,
        photoCropper: PhotoCropper = AndroidPhotoCropper,
    ) : this(dataChangeNotifier, catalog, null, ai, photoCropper)

    /**
     * Reads the catalog's current state once. Throws IllegalStateException when no scope is
     * chosen; otherwise it binds to that scope.
     */
    fun forSelectedInventory(): InventorRepository {
        val state = catalog.state.value
        return forInventory(checkNotNull(state.scope) { "Choose an Inventory first." })
    }

    /**
     * Each call constructs a new repository, so capturedPhotoInputs is evaluated again for the
     * given scope.
     */
    fun forInventory(scope: InventoryScope): InventorRepository =
        InventorRepository(dataChangeNotifier, catalog, scope, ai, photoCropper)

    /**
     * Used by inventoryId() and getOwnerDirectory(); on an unbound instance, reading it throws.
     */
    val inventoryScope: InventoryScope
        get() = checkNotNull(boundScope) { "Choose an Inventory first." }
    /**
     * Evaluated once, during construction. It stays null when unbound. runCatching keeps any
     * failure from the scope check or from photoInputs as a Result, so construction does not
     * throw; the failure surfaces later, when photoInputs is read.
     */
    private val capturedPhotoInputs = boundScope?.let { scope ->
        runCatching { local.photoInputs(scope.inventoryId) }
    }

    /**
     * Fails in two ways. An unbound instance throws "Choose an Inventory first." A bound instance
     * whose capture failed rethrows the stored exception on every read.
     */
    val photoInputs: InventoryPhotoInputs
        get() = checkNotNull(capturedPhotoInputs) { "Choose an Inventory first." }.getOrThrow()

    /**
     * Validates the bound scope against the catalog's current local inventories before it returns
     * the id. Most methods call this several times, so each call repeats the check.
     */
    private fun inventoryId(): String {
        val local = catalog.local
        boundScope?.let(local::checkScope)
        return inventoryScope.inventoryId
    }

    /**
     * Has no backing field. Every access fetches catalog.local again and checks the bound scope
     * against it, so a stale scope fails at use, not at binding. An unbound instance skips the
     * check here.
     */
    private val local: LocalInventories
        get() {
            val local = catalog.local
            boundScope?.let(local::checkScope)
            return local
        }

    suspend fun aiAccess(): AiAccess {
        // Checks the bound scope before asking the AI service.
        local
        // With no AI service, this returns SignInRequired instead of throwing.
        return ai?.access(inventoryId()) ?: AiAccess.SignInRequired
    }

    internal suspend fun requestAi(action: AiAction, request: AiRequest): AiResult =
        // Checks the bound scope before the AI request.
        local.let {
            // A missing AI service surfaces as AiFailure(SignInRequired). analyzeAiDraft and
            // refineAiDraft turn that into its access explanation when they record the failure.
            ai?.request(inventoryId(), action, request) ?: throw AiFailure(AiAccess.SignInRequired)
        }

    /**
     * Lists every retained add for the current person and inventory, decoded from the store's raw
     * form.
     */
    suspend fun retainedAdds(): List<RetainedAddSummary> = withContext(Dispatchers.IO) {
        // Reads the getter once, so the scope check runs once and the same LocalInventories serves
        // both the store call and personFor. Most methods below repeat this pattern.
        val local = local
        RetainedAddCodec.decodeStored(
            local.store.retainedAdds(
                local.personFor(inventoryId()),
                inventoryId(),
            ),
        )
    }

    /**
     * Loads all retained adds and keeps the first whose target equals the one asked for. If none
     * matches, error() throws IllegalStateException.
     */
    suspend fun retainedAdd(target: RetainedAddTarget): RetainedAddSummary =
        retainedAdds().firstOrNull { it.target == target }
            ?: error("This retained Add is no longer available.")

    /**
     * Checks the current snapshot for parentId before looking the item up. A parent that has since
     * left the inventory therefore yields null, and local.item is never asked for it.
     */
    suspend fun retainedStartingPlace(parentId: String): Item? = withContext(Dispatchers.IO) {
        val local = local
        if (local.snapshot(inventoryId()).items.containsKey(parentId)) {
            local.item(inventoryId(), parentId)
        } else {
            null
        }
    }

    /**
     * Starts a retained batch under handle. parentId may be null, and snapshot is passed through
     * to the store unchanged.
     */
    suspend fun beginBatchDraft(handle: String, parentId: String?, snapshot: String): Unit =
        withContext(Dispatchers.IO) {
            val local = local
            local.store.beginBatchDraft(
                local.personFor(inventoryId()),
                inventoryId(),
                handle,
                parentId,
                snapshot,
            )
        }

    /**
     * Reads the whole captured file into memory on the IO dispatcher and hands the bytes to the
     * store, filed under batch and shot.
     */
    suspend fun captureBatchShot(batch: String, shot: String, file: File, snapshot: String): Unit =
        withContext(Dispatchers.IO) {
            val local = local
            local.store.captureBatchShot(
                local.personFor(inventoryId()),
                inventoryId(),
                batch,
                shot,
                file.readBytes(),
                snapshot,
            )
        }

    /**
     * Returns the decoded batch state; saveBatchShot reads shot statuses from this same form.
     */
    suspend fun batchDraft(handle: String): RetainedBatchDraft = withContext(Dispatchers.IO) {
        val local = local
        RetainedBatchDraftCodec.decode(
            local.store.batchDraft(local.personFor(inventoryId()), inventoryId(), handle),
        )
    }

    // Batch operations: retaining and closing batch editors and items, saving a batch
    // shot, reading its photo, and discarding a shot. Each runs its storage work on the IO
    // dispatcher.
    suspend fun retainBatchSnapshot(handle: String, snapshot: String): Unit = withContext(Dispatchers.IO) {
        // Stores the caller's serialized snapshot string against the batch handle.
        val local = local
        local.store.retainBatchSnapshot(local.personFor(inventoryId()), inventoryId(), handle, snapshot)
    }

    /**
     * Fields are converted to storage form only when present. A null fields or error is passed on
     * as null.
     */
    suspend fun retainBatchEditor(
        batch: String,
        shot: String,
        editor: String,
        fields: AddItemFields?,
        error: String?,
        snapshot: String,
    ): Unit = withContext(Dispatchers.IO) {
        val local = local
        local.store.retainBatchEditor(
            person = local.personFor(inventoryId()),
            inv = inventoryId(),
            batch = batch,
            shot = shot,
            editor = editor,
            fields = fields?.let(RetainedAddDraftCodec::storageFields),
            error = error,
            snapshot = snapshot,
        )
    }

    /**
     * Closes the editor open on one shot of the batch.
     */
    suspend fun closeBatchEditor(batch: String, shot: String): Unit = withContext(Dispatchers.IO) {
        val local = local
        local.store.closeBatchEditor(local.personFor(inventoryId()), inventoryId(), batch, shot)
    }

    /**
     * Unlike retainBatchEditor, fields and crop are both required here; each is converted to its
     * storage form before the store call.
     */
    suspend fun retainBatchItem(
        batch: String,
        shot: String,
        fields: AddItemFields,
        crop: CropBox,
        snapshot: String,
    ): Unit = withContext(Dispatchers.IO) {
        val local = local
        local.store.retainBatchItem(
            person = local.personFor(inventoryId()),
            inv = inventoryId(),
            batch = batch,
            shot = shot,
            fields = RetainedAddDraftCodec.storageFields(fields),
            crop = RetainedAddDraftCodec.storageCrop(crop),
            snapshot = snapshot,
        )
    }

    /**
     * Saves the single item of one batch shot. The steps run in order: confirm the shot is still
     * Retained in the batch, confirm its analysis draft names this batch, load its one item draft,
     * apply any pending crop, then save. A shot whose item is already saved returns without saving
     * again, so a repeated call stays harmless.
     */
    suspend fun saveBatchShot(batch: String, shot: String): Unit = withContext(Dispatchers.IO) {
        val local = local
        val owner = local.personFor(inventoryId())
        // Reloaded from the store on each call, so a shot discarded meanwhile fails the next
        // check.
        val batchState = RetainedBatchDraftCodec.decode(local.store.batchDraft(owner, inventoryId(), batch))
        check(batchState.shots[shot] == RetainedBatchShotStatus.Retained) {
            "This Shot is no longer in the Batch."
        }
        // The shot handle doubles as the handle of its analysis draft.
        val analysis = RetainedAnalysisDraftCodec.decode(local.store.analysisDraft(owner, inventoryId(), shot))
        check(analysis.batchId == batch) { "This Shot belongs to a different Batch." }
        // single() throws unless the shot's analysis holds exactly one item draft.
        val item = RetainedAddDraftCodec.decode(local.store.analysisItems(owner, inventoryId(), shot).single())
        val itemHandle = item.item.id
        // An already-saved item ends the call early, so a retry after success neither saves twice
        // nor runs the crop again.
        if (item.isSaved) return@withContext

        try {
            // A pending crop is cut from the analysis's original image bytes with photoCropper and
            // adopted before the save, so the saved item carries the cropped photo.
            if (item.cropPending) {
                val crop = checkNotNull(item.crop)
                local.store.adoptAddCrop(
                    person = owner,
                    inv = inventoryId(),
                    handle = itemHandle,
                    crop = RetainedAddDraftCodec.storageCrop(crop),
                    bytes = photoCropper.crop(analysis.originalImageBytes(), crop),
                )
            }
            // Calls this class's saveAddDraft, which notifies observers in its own finally block.
            saveAddDraft(itemHandle)
        } catch (error: CancellationException) {
            // Cancellation passes through untouched, so a cancelled coroutine is not recorded as a
            // failed item.
            throw error
        } catch (error: Exception) {
            // Marks the item draft failed with a message the UI can show, then rethrows the
            // original exception to the caller.
            local.store.failAddDraft(
                person = owner,
                inv = inventoryId(),
                handle = itemHandle,
                explanation = "Couldn't save this Item. Review the Photo or retry.",
            )
            throw error
        }
        // Makes Unit the lambda's value, matching the declared return type, instead of the try
        // expression's snapshot.
        Unit
    }

    /**
     * Returns the file that local keeps for this batch shot.
     */
    suspend fun batchShotPhoto(batch: String, shot: String): File = withContext(Dispatchers.IO) {
        local.batchShotPhoto(inventoryId(), batch, shot)
    }

    /**
     * Discards one shot; the caller's snapshot string goes to the store with it.
     */
    suspend fun discardBatchShot(batch: String, shot: String, snapshot: String): Unit = withContext(Dispatchers.IO) {
        val local = local
        local.store.discardBatchShot(local.personFor(inventoryId()), inventoryId(), batch, shot, snapshot)
    }

    /**
     * Discards several shots in one store call. pendingCaptures maps shot handles to files that
     * are not yet captured; each file is read into bytes under the same key before the store is
     * called.
     */
    suspend fun discardBatchShots(
        batch: String,
        shots: List<String>,
        snapshot: String,
        pendingCaptures: Map<String, File> = emptyMap(),
    ) {
        // All pending files are read before the store call, so a read failure aborts the discard
        // before the store sees it.
        withContext(Dispatchers.IO) {
            val local = local
            local.store.storeDiscardBatchShots(
                local.personFor(inventoryId()),
                inventoryId(),
                batch,
                shots,
                snapshot,
                pendingCaptures.mapValues { (_, file) -> file.readBytes() },
            )
        }
    }

    /**
     * Finishes the batch through the store function imported under an alias, which avoids clashing
     * with this method's name.
     */
    suspend fun finishBatchDraft(handle: String) {
        withContext(Dispatchers.IO) {
            val local = local
            local.store.storeFinishBatchDraft(local.personFor(inventoryId()), inventoryId(), handle)
        }
    }

    /**
     * Resets the shot's analysis in the store, then reruns it through analyzeAiDraft on the shot
     * handle. If the reset leaves the draft Ready, analyzeAiDraft returns the stored result
     * without a new request.
     */
    suspend fun retryBatchShot(batch: String, shot: String): AiResult = withContext(Dispatchers.IO) {
        val local = local
        local.store.retryBatchAnalysis(local.personFor(inventoryId()), inventoryId(), batch, shot)
        analyzeAiDraft(shot)
    }

    /**
     * Retains a new analysis draft. The photo is stored as Base64 together with the action and
     * optional parent, and no AI call happens here.
     */
    internal suspend fun beginAiDraft(
        handle: String,
        action: AiAction,
        file: File,
        parentId: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            val local = local
            // Builds the request with an empty parentId turned into null, then copies its fields
            // into the store's AnalysisRequest.
            val request = AiRequest(
                imageBase64 = Base64.getEncoder().encodeToString(file.readBytes()),
                parentId = parentId?.takeIf { it.isNotEmpty() },
            )
            local.store.beginAnalysisDraft(
                local.personFor(inventoryId()),
                inventoryId(),
                handle,
                when (action) {
                    // Only Analyze and Placement map to store actions. Any other action throws
                    // while the arguments are evaluated, before beginAnalysisDraft runs, so
                    // nothing is stored.
                    AiAction.Analyze -> AnalysisAction.Analyze
                    AiAction.Placement -> AnalysisAction.Placement
                    else -> error("Only Item analysis actions can start a retained draft.")
                },
                AnalysisRequest(request.imageBase64, request.parentId),
            )
        }
    }

    /**
     * Returns the decoded analysis draft: status, request, result, item handles and refinement
     * state.
     */
    suspend fun aiDraft(handle: String): RetainedAnalysisDraft = withContext(Dispatchers.IO) {
        val local = local
        RetainedAnalysisDraftCodec.decode(
            local.store.analysisDraft(local.personFor(inventoryId()), inventoryId(), handle)
        )
    }

    // Runs the retained draft's request and records its result, or its failure, in the store.
    suspend fun analyzeAiDraft(handle: String): AiResult = withContext(Dispatchers.IO) {
        // Reads the getter once for the whole method; person is resolved once as well.
        val local = local
        val person = local.personFor(inventoryId())
        // A var, because the draft is reloaded after the image is prepared.
        var draft = RetainedAnalysisDraftCodec.decode(
            local.store.analysisDraft(person, inventoryId(), handle)
        )
        // A Ready draft returns its stored result without calling the AI service again;
        // checkNotNull throws if a Ready draft has no result.
        if (draft.status == RetainedAnalysisStatus.Ready) return@withContext checkNotNull(draft.result)
        try {
            // Preparation runs once per draft. AiShots.prepare turns the request image into
            // prepared bytes, which are stored as Base64; the draft is then reloaded so the
            // request sent below comes from the store.
            if (!draft.prepared) {
                val prepared = AiShots.prepare(draft.requestImageBytes())
                local.store.prepareAnalysisShot(person, inventoryId(), handle, Base64.getEncoder().encodeToString(prepared))
                draft = RetainedAnalysisDraftCodec.decode(local.store.analysisDraft(person, inventoryId(), handle))
            }
            // Sends the action and request held by the stored draft.
            val result = requestAi(draft.action, draft.request)
            // The result is stored as JSON in the AiHttpCodec encoding, so a later call can return
            // it from the Ready branch.
            local.store.recordAnalysisResult(
                person,
                inventoryId(),
                handle,
                AiJson.encode(AiHttpCodec.encodeResult(result)),
            )
            result
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            // Records the failure. An AiFailure contributes its access explanation; any other
            // exception gets the generic retained-Shot message.
            try {
                local.store.failAnalysisDraft(
                    person,
                    inventoryId(),
                    handle,
                    (failure as? AiFailure)?.access?.explanation ?: "Analysis failed. The Shot is retained; try again.",
                )
            } catch (ignored: Exception) {
                // Keep the original failure.
            }
            // The caller sees the original failure even after it has been recorded.
            throw failure
        }
    }

    /**
     * Returns the item drafts for an analysis and builds them at most once. with(local) evaluates
     * the scope check a single time for the whole block.
     */
    suspend fun prepareAiItems(handle: String): List<RetainedAddDraft> = withContext(Dispatchers.IO) {
        with(local) {
            val person = personFor(inventoryId())
            val draft = RetainedAnalysisDraftCodec.decode(store.analysisDraft(person, inventoryId(), handle))
            // Items already prepared for this analysis are reloaded instead of prepared again.
            draft.itemHandles?.let { item -> RetainedAddDraftCodec.decodeDocuments(item.map { value -> store.addDraft(person, inventoryId(), value) }) }
                ?: run {
                    // Items can only be built from a finished analysis; a draft that is not Ready
                    // throws here.
                    check(draft.status == RetainedAnalysisStatus.Ready) { "Finish analysis before preparing Items." }
                    RetainedAddDraftCodec.decodeDocuments(
                        store.prepareAnalysisItems(
                            person,
                            inventoryId(),
                            handle,
                            checkNotNull(draft.result).aiProposals(draft),
                        ),
                    )
                }
        }
    }

    /**
     * Turns an AI result into one AnalysisProposal per suggestion. Each proposal carries fields,
     * conflicts, a cropped photo, the source setup and the suggestion's bounds. It is also used by
     * useAiRefinement, so refined and first-pass proposals are built the same way.
     */
    private fun AiResult.aiProposals(draft: RetainedAnalysisDraft): List<AnalysisProposal> {
        // Snapshot read once; its defaultOwnerId becomes every proposal's owner.
        val snapshot = local.snapshot(inventoryId())
        val request = draft.request
        val shot = draft.requestImageBytes()
        // Pairs each suggestion with a parent. Suggestions all share the request's parentId: three
        // suggestions under parent "p" give ("p",s1), ("p",s2), ("p",s3). Placements take each
        // suggestion's own parentId.
        val pairs = when (val result = this) {
            is AiResult.Suggestions -> result.suggestions.map { suggestion -> request.parentId to suggestion }
            is AiResult.Placements -> result.suggestions.map { suggestion -> suggestion.parentId to suggestion.item }
        }
        // When firstOnly is set, only the first pair is kept (three pairs become one proposal);
        // otherwise take(pairs.size) keeps them all. Each attribute becomes an AiFact with a fresh
        // Store.id(), and AiFacts.propose maps the facts to details and conflicts for the
        // suggestion's kind.
        return pairs.take(if (draft.firstOnly) 1 else pairs.size).map { (parent, suggestion) ->
            val details = AiFacts.propose(
                setup = sourceSetup,
                kindId = suggestion.kindId,
                facts = suggestion.attributes.map { AiFact(Store.id(), it.name, it.value) },
            )
            // A missing description becomes an empty string. Conflicts keep their label, values
            // and options. The photo is cropped from the request image by the suggestion's bounds,
            // and the same bounds are kept as originJson so aiCropInput can later seed a crop from
            // them.
            AnalysisProposal(
                fields = AddDraftFields(
                    name = suggestion.name,
                    description = suggestion.description.orEmpty(),
                    kindId = suggestion.kindId,
                    ownerId = snapshot.defaultOwnerId,
                    fileIn = parent,
                    null,
                    details = details.details,
                ),
                conflicts = details.conflicts.map { conflict -> AddDraftConflict(conflict.label, conflict.values, conflict.options) },
                photoBytes = AiCrops.crop(shot, suggestion.bounds),
                sourceSetup = sourceSetup,
                originJson = AiJson.encode(AiHttpCodec.encodeBounds(suggestion.bounds)),
            )
        }
    }

    /**
     * Decodes one retained add draft by handle.
     */
    suspend fun addDraft(handle: String): RetainedAddDraft = withContext(Dispatchers.IO) {
        with(local) { RetainedAddDraftCodec.decode(store.addDraft(personFor(inventoryId()), inventoryId(), handle)) }
    }

    /**
     * Opens a correction on an add draft for the given kind.
     */
    suspend fun beginAddCorrection(handle: String, kindId: String): Unit = withContext(Dispatchers.IO) {
        with(local) { store.beginAddCorrection(personFor(inventoryId()), inventoryId(), handle, kindId) }
    }

    /**
     * Decodes the correction currently held for the add draft.
     */
    suspend fun addCorrection(handle: String): RetainedAddCorrection = withContext(Dispatchers.IO) {
        with(local) { RetainedAddCorrectionCodec.decode(store.addCorrection(personFor(inventoryId()), inventoryId(), handle)) }
    }

    /**
     * Changes the kind chosen in the open add correction.
     */
    suspend fun chooseAddCorrectionKind(handle: String, kindId: String): Unit = withContext(Dispatchers.IO) {
        with(local) { store.chooseAddCorrectionKind(personFor(inventoryId()), inventoryId(), handle, kindId) }
    }

    /**
     * Converts the UI mapping to its storage form before it is recorded.
     */
    suspend fun changeAddCorrectionMapping(handle: String, mapping: AddCorrectionMapping): Unit = withContext(Dispatchers.IO) {
        with(local) {
            store.changeAddCorrectionMapping(
                personFor(inventoryId()),
                inventoryId(),
                handle,
                RetainedAddCorrectionCodec.storageMapping(mapping),
            )
        }
    }

    // The analysis-add corrections,
    // batch corrections, AI refinement text, and the refine and use steps of AI suggestions.
    suspend fun changeAddCorrectionLocation(handle: String, parentId: String?): Unit = withContext(Dispatchers.IO) {
        // Pairs the store with the current person so both come from one scope-checked read. A null
        // parentId is passed through unchanged.
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        service.first.changeAddCorrectionLocation(service.second, inventoryId(), handle, parentId)
    }

    /**
     * Applies the open correction to its add draft.
     */
    suspend fun applyAddCorrection(handle: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        service.first.applyAddCorrection(service.second, inventoryId(), handle)
    }

    /**
     * The batch variant names both batch and shot and also passes the caller's snapshot string.
     */
    suspend fun applyBatchCorrection(batch: String, shot: String, snapshot: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        service.first.applyBatchCorrection(service.second, inventoryId(), batch, shot, snapshot)
    }

    /**
     * Cancels the open correction on the add draft.
     */
    suspend fun cancelAddCorrection(handle: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        service.first.cancelAddCorrection(service.second, inventoryId(), handle)
    }

    /**
     * Stores the user's refinement text. refineAiDraft trims it and sends it as the refinement
     * message.
     */
    suspend fun retainAiRefinementText(handle: String, text: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        service.first.retainAnalysisRefinementText(service.second, inventoryId(), handle, text)
    }

    /**
     * Runs or resumes an AI refinement. Any refinement not yet Applied is reused, so after a
     * failure or interruption a retry resends the same stored request and id. When none is
     * pending, a new one is built from the draft's request, the conversation history with the
     * current item drafts, and the trimmed refinement text.
     */
    suspend fun refineAiDraft(handle: String): AiResult = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        val store = service.first
        val person = service.second
        val inventory = inventoryId()
        val rawDraft = store.analysisDraft(person, inventory, handle)
        val draft = RetainedAnalysisDraftCodec.decode(rawDraft)
        // An absent or Applied refinement falls through to run, which begins a new one.
        val refinement = draft.refinement?.takeIf { record -> record.status != RetainedRefinementStatus.Applied }
            ?: run {
                // The current item drafts feed RefinementContext.history together with the prior
                // turns.
                val image = RetainedAddDraftCodec.decodeDocuments(store.analysisItems(person, inventory, handle))
                val base = draft.request
                // copy keeps the original image and parent and replaces only history and message.
                val refinementRequest = base.copy(
                    history = RefinementContext.history(draft.history, image),
                    message = draft.refinementText.trim(),
                )
                // Maps roles to the store's form; any role other than User becomes Assistant.
                val commandHistory = refinementRequest.history.map { turn ->
                    AnalysisTurn(if (turn.role == AiRole.User) AnalysisTurnRole.User else AnalysisTurnRole.Assistant, turn.content)
                }
                RetainedAnalysisDraftCodec.decodeRefinement(
                    store.beginAnalysisRefinement(
                        person,
                        inventory,
                        handle,
                        refinementRequest.run {
                            // The message was set just above, so checkNotNull only guards the
                            // type.
                            AnalysisRefinementRequest(imageBase64, parentId, commandHistory, checkNotNull(message))
                        },
                    ),
                )
            }
        // A Ready refinement returns its stored result without a new request.
        if (refinement.status == RetainedRefinementStatus.Ready) {
            return@withContext checkNotNull(refinement.result)
        }
        try {
            // Sends the stored refinement request under the Refine action.
            val outcome = requestAi(AiAction.Refine, refinement.request)
            // Recorded against refinement.id; useAiRefinement later reads this result.
            store.recordAnalysisRefinement(person, inventory, handle, refinement.id, AiJson.encode(AiHttpCodec.encodeResult(outcome)))
            outcome
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // AiFailure supplies its access explanation; other exceptions get the generic
            // retained-suggestions message.
            val explanation = (cause as? AiFailure)?.access?.explanation
                ?: "Refinement failed. Your current suggestions are retained; retry when ready."
            try {
                // A null result together with an explanation records the failure.
                store.recordAnalysisRefinement(person, inventory, handle, refinement.id, null, explanation)
            } catch (_: Exception) {
                // A failure to record is ignored so the original failure is rethrown.
            }
            throw cause
        }
    }

    /**
     * Replaces the analysis suggestions with the refinement's result. If the refinement is already
     * Applied, it returns without doing anything.
     */
    suspend fun useAiRefinement(handle: String): Unit = withContext(Dispatchers.IO) {
        val service = local.let { adapter ->
            adapter.store to adapter.personFor(inventoryId())
        }
        val store = service.first
        val person = service.second
        val inventory = inventoryId()
        val draft = RetainedAnalysisDraftCodec.decode(store.analysisDraft(person, inventory, handle))
        // Throws when the draft has no refinement at all.
        val refinement = checkNotNull(draft.refinement)
        if (refinement.status == RetainedRefinementStatus.Applied) return@withContext
        // A refinement that is neither Applied nor Ready throws, so results still in flight are
        // never used.
        check(refinement.status == RetainedRefinementStatus.Ready) { "Wait for the refinement before replacing suggestions." }
        val outcome = checkNotNull(refinement.result)
        // Builds the proposals through aiProposals with the current draft, so firstOnly and the
        // parent rules apply as in prepareAiItems.
        store.useAnalysisRefinement(person, inventory, handle, refinement.id, outcome.aiProposals(draft))
    }

    // Suspending operations that keep, save, discard and resolve AI-assisted add drafts and
    // editor snapshots, running each storage call on the IO dispatcher against the local
    // inventory's person and id.
    suspend fun keepAiSuggestions(handle: String) {
        withContext(Dispatchers.IO) {
            val adapter = local
            // Keeps the current analysis suggestions for the handle.
            adapter.store.keepAnalysisSuggestions(adapter.personFor(inventoryId()), inventoryId(), handle)
        }
    }

    /**
     * Returns null when the store has no photo for the draft.
     */
    suspend fun addDraftPhoto(handle: String): ByteArray? = withContext(Dispatchers.IO) {
        val adapter = local
        adapter.store.addDraftPhoto(adapter.personFor(inventoryId()), inventoryId(), handle)
    }

    suspend fun saveAddDraft(handle: String): InventorySnapshot =
        withContext(Dispatchers.IO) {
            val adapter = local
            try {
                // The store's post-save inventory snapshot is the method's result.
                adapter.store.saveAddDraft(adapter.personFor(inventoryId()), inventoryId(), handle)
            } finally {
                // This runs in finally, so observers are told of a local change even when the save
                // throws.
                dataChangeNotifier.notifyLocalIntent()
            }
        }

    /**
     * Finishes the analysis draft under handle.
     */
    suspend fun finishAiDraft(handle: String) {
        withContext(Dispatchers.IO) {
            val adapter = local
            adapter.store.finishAnalysisDraft(adapter.personFor(inventoryId()), inventoryId(), handle)
        }
    }

    /**
     * group is the analysis handle and handle the item draft within it.
     */
    suspend fun discardAiItem(group: String, handle: String) {
        withContext(Dispatchers.IO) {
            val adapter = local
            adapter.store.discardAnalysisItem(adapter.personFor(inventoryId()), inventoryId(), group, handle)
        }
    }

    /**
     * Discards the whole analysis draft.
     */
    suspend fun discardAiDraft(handle: String) {
        withContext(Dispatchers.IO) {
            val adapter = local
            adapter.store.discardAnalysisDraft(adapter.personFor(inventoryId()), inventoryId(), handle)
        }
    }

    /**
     * Resolves one detail conflict on an add draft: label names the conflict and selectedId the
     * chosen option.
     */
    suspend fun resolveAddConflict(handle: String, label: String, selectedId: String) {
        withContext(Dispatchers.IO) {
            val adapter = local
            adapter.store.resolveAddConflict(
                adapter.personFor(inventoryId()),
                inventoryId(),
                handle,
                label,
                selectedId,
            )
        }
    }

    /**
     * Builds editor state from the retained draft. Kind label and detail rows come from the
     * draft's own itemSetup, not the inventory's current setup; the owner list is read from the
     * inventory.
     */
    suspend fun addEditorSnapshot(handle: String): ItemEditorSnapshot? = withContext(Dispatchers.IO) {
        val adapter = local
        val retained = RetainedAddDraftCodec.decode(
            adapter.store.addDraft(adapter.personFor(inventoryId()), inventoryId(), handle),
        )
        val item = retained.item
        val owners = adapter.owners(inventoryId()).map { ItemEditorOwner(it.id, it.name) }
        // getValue throws if the draft's kind id is not in its retained setup.
        val kind = retained.itemSetup.kinds.getValue(KindId(item.kindId))
        ItemEditorSnapshot(
            item.id,
            item.name,
            item.description,
            item.ownerId,
            owners,
            kind.label,
            ItemEditorCodec.rows(
                Details.draft(
                    retained.itemSetup,
                    DetailDraftItem(
                        item.id,
                        item.kindId,
                        item.fields.details.map(RetainedAddDraftCodec::storageDetail),
                    ),
                ),
            ),
        )
    }

    /**
     * Retains an add editor's state; null fields or error are passed as null.
     */
    suspend fun retainAddEditor(handle: String, editor: String, fields: AddItemFields?, error: String?) {
        withContext(Dispatchers.IO) {
            val adapter = local
            adapter.store.retainAddEditor(
                adapter.personFor(inventoryId()),
                inventoryId(),
                handle,
                editor,
                fields?.let(RetainedAddDraftCodec::storageFields),
                error,
            )
        }
    }

    /**
     * Returns the analysis image with a starting crop box for one item draft. The handle must
     * belong to the analysis, and checkNotNull fails while items are unprepared.
     */
    suspend fun aiCropInput(group: String, handle: String): AiCropInput =
        withContext(Dispatchers.IO) {
            val local = local
            val person = local.personFor(inventoryId())
            val analysis = RetainedAnalysisDraftCodec.decode(
                local.store.analysisDraft(person, inventoryId(), group),
            )
            // Rejects an item handle that belongs to another analysis.
            check(handle in checkNotNull(analysis.itemHandles)) {
                "This Item does not belong to the retained Shot."
            }
            val add = RetainedAddDraftCodec.decode(
                local.store.addDraft(person, inventoryId(), handle),
            )
            // Only drafts built from AI bounds carry analysisOrigin; other drafts throw here.
            val bounds = checkNotNull(add.analysisOrigin) { "This AI draft has no retained suggestion bounds." }
            // Prefers a crop the user has already retained, and falls back to a box derived from
            // the AI bounds.
            val seed = add.crop ?: AiCropCodec.fromBounds(bounds)
            AiCropInput(analysis.requestImageBytes(), seed)
        }

    /**
     * Stores the crop box only; no image bytes are cut here.
     */
    suspend fun retainAddCrop(handle: String, box: CropBox): Unit = withContext(Dispatchers.IO) {
        val local = local
        local.store.retainAddCrop(
            local.personFor(inventoryId()),
            inventoryId(),
            handle,
            RetainedAddDraftCodec.storageCrop(box),
        )
    }

    /**
     * Cuts the retained or seeded crop out of the analysis image and adopts both the box and the
     * cropped bytes for the item draft.
     */
    suspend fun applyAiCrop(group: String, handle: String): Unit = withContext(Dispatchers.IO) {
        val local = local
        // aiCropInput runs its own checks, so a foreign handle or missing bounds fails before any
        // crop.
        val input = aiCropInput(group, handle)
        // The box is converted back to AI bounds so AiCrops cuts it the same way aiProposals did.
        val cropped = com.norsarix.app.ai.AiCrops.crop(input.shot, AiCropCodec.toBounds(input.box))
        local.store.adoptAddCrop(
            local.personFor(inventoryId()),
            inventoryId(),
            handle,
            RetainedAddDraftCodec.storageCrop(input.box),
            cropped,
        )
    }

    /**
     * Starts or resumes a manual add under handle. An existing draft is returned as it stands.
     * Otherwise a blank draft is created with a default kind, the inventory's default owner and
     * the given parent.
     */
    suspend fun beginManualAdd(handle: String, parentId: String?): RetainedAddDraft =
        withContext(Dispatchers.IO) {
            val local = local
            val owner = local.personFor(inventoryId())
            // Resuming returns the stored draft before any kind lookup.
            local.store.findAddDraft(owner, inventoryId(), handle)?.let {
                return@withContext RetainedAddDraftCodec.decode(it)
            }

            // Root types apply when parentId is null; otherwise the types allowed under the parent
            // item's type.
            val allowed = if (parentId == null) getAllowedAtRoot() else {
                getAllowedChildren(getItem(parentId).typeId)
            }
            // Kind choice: a catch-all type wins, else the first allowed type, else an empty id.
            // Allowed [Tools, Unsorted(catch-all)] gives Unsorted; [Tools, Books] gives Tools;
            // none gives an empty kindId.
            val unsorted = allowed.firstOrNull { it.isCatchAll }
            val selected = unsorted ?: allowed.firstOrNull()
            // Read only for defaultOwnerId.
            val baseline = local.snapshot(inventoryId())
            local.store.beginAddDraft(
                owner,
                inventoryId(),
                handle,
                com.norsarix.storage.AddDraftItem(
                    id = handle,
                    name = "",
                    description = "",
                    kindId = selected?.id ?: "",
                    ownerId = baseline.defaultOwnerId,
                    fileIn = parentId,
                    partOf = null,
                    details = emptyList(),
                    photos = emptyList(),
                ),
            )
            // Reloaded from the store, so the caller gets the draft as stored, not the request
            // that created it.
            RetainedAddDraftCodec.decode(local.store.addDraft(owner, inventoryId(), handle))
        }

    /**
     * Retains the manual add's fields, its optional source image and the crop box, each in storage
     * form.
     */
    suspend fun retainManualAdd(handle: String, fields: AddItemFields, source: ByteArray?, box: CropBox): Unit =
        withContext(Dispatchers.IO) {
            val local = local
            local.store.retainManualAdd(
                local.personFor(inventoryId()),
                inventoryId(),
                handle,
                RetainedAddDraftCodec.storageFields(fields),
                source,
                RetainedAddDraftCodec.storageCrop(box),
            )
        }

    /**
     * Saves a manual add and applies any pending crop first. Unlike saveBatchShot, the draft
     * decode sits inside try, and a failure while recording the failure is swallowed so the
     * original exception is rethrown.
     */
    suspend fun saveManualAdd(handle: String): InventorySnapshot = withContext(Dispatchers.IO) {
        val local = local
        val owner = local.personFor(inventoryId())
        try {
            val draft = RetainedAddDraftCodec.decode(local.store.addDraft(owner, inventoryId(), handle))
            // A pending crop is cut from the retained source image with cropRetainedPhoto and
            // adopted before the save.
            if (draft.cropPending) {
                val crop = checkNotNull(draft.crop)
                val source = checkNotNull(draft.sourceImage).copy()
                local.store.adoptAddCrop(
                    owner,
                    inventoryId(),
                    handle,
                    RetainedAddDraftCodec.storageCrop(crop),
                    com.norsarix.app.portrait.cropRetainedPhoto(source, crop),
                )
            }
            // Delegates to saveAddDraft, which notifies observers even when the save throws.
            saveAddDraft(handle)
        } catch (cancel: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown without marking the draft failed.
            throw cancel
        } catch (error: Exception) {
            try {
                // Marks the draft failed with the shown message before the original error is
                // rethrown.
                local.store.failAddDraft(
                    owner,
                    inventoryId(),
                    handle,
                    "Couldn't save this Item. Review the Photo or retry.",
                )
            } catch (_: Exception) {
            }
            throw error
        }
    }

    /**
     * Finishes the manual add draft in the store.
     */
    suspend fun finishManualAdd(handle: String): Unit = withContext(Dispatchers.IO) {
        val adapter = local
        adapter.store.finishAddDraft(adapter.personFor(inventoryId()), inventoryId(), handle)
    }

    /**
     * Discards the manual add draft.
     */
    suspend fun discardManualAdd(handle: String): Unit = withContext(Dispatchers.IO) {
        val adapter = local
        adapter.store.discardAddDraft(adapter.personFor(inventoryId()), inventoryId(), handle)
    }

    /**
     * Builds the Inventory model from the current snapshot.
     */
    suspend fun currentInventory(): Inventory = withContext(Dispatchers.IO) {
        local.inventory(local.snapshot(inventoryId()))
    }

    /**
     * Returns the inventory's node types.
     */
    suspend fun getTypes(): List<NodeType> = withContext(Dispatchers.IO) {
        local.types(inventoryId())
    }

    /**
     * Types that may sit under an item of typeId.
     */
    suspend fun getAllowedChildren(typeId: String): List<NodeType> = withContext(Dispatchers.IO) {
        local.allowed(inventoryId(), typeId)
    }

    /**
     * Passing null asks for the types allowed at root.
     */
    suspend fun getAllowedAtRoot(): List<NodeType> = withContext(Dispatchers.IO) {
        local.allowed(inventoryId(), null)
    }

    /**
     * Builds a fresh directory on each call from the scope-checked local and inventoryScope, so an
     * unbound instance throws here. Every owner method below goes through it.
     */
    fun getOwnerDirectory(): InventoryOwners = InventoryOwners(
        local = local,
        scope = inventoryScope,
        changes = dataChangeNotifier
    )

    /**
     * Lists all owners of the inventory.
     */
    suspend fun getOwners(): List<Owner> = getOwnerDirectory().all()

    /**
     * Creates an owner with the given name.
     */
    suspend fun createOwner(name: String): Owner = getOwnerDirectory().create(name)

    /**
     * Renames the owner.
     */
    suspend fun renameOwner(ownerId: String, name: String): Owner = getOwnerDirectory().rename(ownerId, name)

    /**
     * Marks the owner as default.
     */
    suspend fun markOwnerDefault(ownerId: String): Owner = getOwnerDirectory().markDefault(ownerId)

    /**
     * Deletes the owner.
     */
    suspend fun deleteOwner(ownerId: String) {
        getOwnerDirectory().delete(ownerId)
    }

    /**
     * parentId defaults to null and is passed to local.items as given.
     */
    suspend fun getItems(parentId: String? = null): List<Item> = withContext(Dispatchers.IO) {
        local.items(inventoryId(), parentId)
    }

    /**
     * Decodes the store's editor snapshot for the item editor.
     */
    suspend fun editorSnapshot(itemId: String): ItemEditorSnapshot = withContext(Dispatchers.IO) {
        val adapter = local
        ItemEditorCodec.snapshot(
            adapter.store.editorSnapshot(
                adapter.personFor(inventoryId()),
                inventoryId(),
                itemId
            )
        )
    }

    /**
     * Reads the same store snapshot as editorSnapshot but decodes it for detail management.
     */
    suspend fun detailManagementSnapshot(itemId: String): DetailManagementSnapshot = withContext(Dispatchers.IO) {
        val adapter = local
        DetailManagementCodec.snapshot(
            adapter.store.editorSnapshot(
                adapter.personFor(inventoryId()),
                inventoryId(),
                itemId
            )
        )
    }

    /**
     * Projected from the current inventory snapshot, not from the store's editor snapshot.
     */
    suspend fun detailRows(itemId: String): List<DetailProjectionRow> =
        withContext(Dispatchers.IO) {
            DetailManagementCodec.rows(
                Details.project(local.snapshot(inventoryId()), itemId)
            )
        }

    /**
     * Notifies only after the store call returns, so a failed save sends no notice.
     */
    suspend fun saveEditor(itemId: String, actionId: String, changes: ItemEditorChanges) {
        withContext(Dispatchers.IO) {
            val adapter = local
            adapter.store.saveEditor(
                adapter.personFor(inventoryId()),
                inventoryId(),
                itemId,
                actionId,
                ItemEditorCodec.storageChanges(changes)
            )
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    /**
     * Lists candidates for promoting the item's detail.
     */
    suspend fun promotionCandidates(
        itemId: String,
        detailId: String
    ): List<DetailPromotionCandidate> = withContext(Dispatchers.IO) {
        val local = local
        DetailManagementCodec.candidates(
            local.store.promotionCandidates(local.personFor(inventoryId()), inventoryId(),
                itemId, detailId
            )
        )
    }

    /**
     * The selections are converted to storage form; recommended is passed as given.
     */
    suspend fun reviewPromotion(
        itemId: String,
        detailId: String,
        selections: List<DetailPromotionSelection>,
        recommended: Boolean
    ): DetailManagementReview = withContext(Dispatchers.IO) {
        val local = local
        DetailManagementCodec.review(
            local.store.reviewPromotion(local.personFor(inventoryId()), inventoryId(),
                itemId, detailId, DetailManagementCodec.storageSelections(selections),
                recommended
            )
        )
    }

    /**
     * Reviews retiring the detail definition.
     */
    suspend fun reviewRetirement(definitionId: String): DetailManagementReview =
        withContext(Dispatchers.IO) {
            val local = local
            DetailManagementCodec.review(
                local.store.reviewRetirement(local.personFor(inventoryId()), inventoryId(),
                    definitionId
                )
            )
        }

    /**
     * label is optional and is passed as given.
     */
    suspend fun reviewChoice(
        definitionId: String,
        choiceId: String,
        label: String?
    ): DetailManagementReview = withContext(Dispatchers.IO) {
        val local = local
        DetailManagementCodec.review(
            local.store.reviewChoice(local.personFor(inventoryId()), inventoryId(),
                definitionId, choiceId, label
            )
        )
    }

    /**
     * As with saveEditor, the notice follows only a successful save.
     */
    suspend fun saveDetailReview(review: DetailManagementReview) {
        withContext(Dispatchers.IO) {
            val local = local
            local.store.saveDetailReview(local.personFor(inventoryId()), inventoryId(),
                DetailManagementCodec.storageReview(review)
            )
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    /**
     * Converts the current setup into an editable draft.
     */
    suspend fun setupSnapshot(): SetupDraft = withContext(Dispatchers.IO) {
        SetupDraft.from(local.snapshot(inventoryId()).setup)
    }

    /**
     * The draft is turned back into a Setup and reviewed against the stored one.
     */
    suspend fun reviewSetup(proposed: SetupDraft): SetupReview = withContext(Dispatchers.IO) {
        val local = local
        SetupReviewCodec.decode(
            local.store.reviewSetup(local.personFor(inventoryId()), inventoryId(),
                proposed.toSetup()
            )
        )
    }

    /**
     * Notifies after the setup review is saved.
     */
    suspend fun saveSetupReview(review: SetupReview) {
        withContext(Dispatchers.IO) {
            val local = local
            local.store.saveSetupReview(local.personFor(inventoryId()), inventoryId(),
                SetupReviewCodec.storage(review)
            )
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    /**
     * Returns the handle of the new correction draft.
     */
    suspend fun beginItemCorrection(itemId: String): String = withContext(Dispatchers.IO) {
        val local = local
        local.store.beginCorrection(local.personFor(inventoryId()), inventoryId(), itemId
        )
    }

    /**
     * Checks the scope, refreshes the catalog, then returns its presets. If the refreshed state
     * reports an error, check throws with that error as the message.
     */
    suspend fun replacementPresets(): List<SetupPreset> = withContext(Dispatchers.IO) {
        local
        catalog.refresh()
        check(catalog.state.value.error == null) {
            catalog.state.value.error ?: "Reload the preset library."
        }
        catalog.state.value.presets
    }

    // Correction workflow: starting, editing, reviewing and filing corrections,
    // each run on the IO dispatcher against the local store.
    suspend fun beginSetupCorrection(setup: Setup): String = withContext(Dispatchers.IO) {
        // local runs inside the IO context, so any work it does stays off the caller's
        // dispatcher.
        val local = local
        // Passes setup by name to the same beginCorrection used for item corrections.
        local.store.beginCorrection(local.personFor(inventoryId()), inventoryId(), setup = setup)
    }

    /**
     * Returns the handle of the replacement correction draft.
     */
    internal suspend fun beginCorrectionReplacement(replacement: CorrectionReplacement): String =
        withContext(Dispatchers.IO) {
            val local = local
            local.store.beginCorrectionReplacement(
                local.personFor(inventoryId()),
                inventoryId(),
                CorrectionCodec.storageReplacement(replacement),
            )
        }

    /**
     * Decodes the correction draft by handle.
     */
    suspend fun correctionDraft(handle: String): CorrectionDraft = withContext(Dispatchers.IO) {
        val local = local
        CorrectionCodec.draft(local.store.correctionDraft(local.personFor(inventoryId()), inventoryId(), handle))
    }

    /**
     * Decodes the store's proposals in the context of the caller's draft.
     */
    internal suspend fun correctionProposals(handle: String, draft: CorrectionDraft): CorrectionProposals =
        withContext(Dispatchers.IO) {
            val local = local
            CorrectionCodec.proposals(
                local.store.correctionProposals(local.personFor(inventoryId()), inventoryId(), handle),
                draft,
            )
        }

    /**
     * assignments are passed to the store unchanged.
     */
    suspend fun chooseCorrectionKinds(handle: String, assignments: Map<String, String>): Unit =
        withContext(Dispatchers.IO) {
            val local = local
            local.store.chooseCorrectionKinds(local.personFor(inventoryId()), inventoryId(), handle, assignments)
        }

    /**
     * Converts the mapping before it is recorded for the item within the correction.
     */
    internal suspend fun changeCorrectionMapping(handle: String, itemId: String, mapping: CorrectionMapping): Unit =
        withContext(Dispatchers.IO) {
            val local = local
            local.store.changeCorrectionMapping(
                local.personFor(inventoryId()),
                inv = inventoryId(),
                handle = handle,
                itemId = itemId,
                mapping = CorrectionCodec.storageMapping(mapping),
            )
        }

    /**
     * Decodes the filing options for one item, using the draft and item id as context.
     */
    suspend fun correctionFiling(
        handle: String,
        draft: CorrectionDraft,
        itemId: String,
    ): CorrectionFilingOptions = withContext(Dispatchers.IO) {
        val local = local
        CorrectionCodec.filing(
            local.store.correctionFiling(local.personFor(inventoryId()), inventoryId(), handle, itemId),
            draft,
            itemId,
        )
    }

    /**
     * A null destination is passed through.
     */
    suspend fun changeCorrectionLocation(
        handle: String,
        itemId: String,
        destination: String?,
    ): Unit = withContext(Dispatchers.IO) {
        val local = local
        local.store.changeCorrectionLocation(local.personFor(inventoryId()), inventoryId(), handle, itemId, destination)
    }

    /**
     * Returns the store's string result for the review step.
     */
    suspend fun reviewCorrectionDraft(handle: String): String = withContext(Dispatchers.IO) {
        val local = local
        local.store.reviewCorrectionDraft(local.personFor(inventoryId()), inventoryId(), handle)
    }

    /**
     * Decodes the review in the context of the caller's draft.
     */
    internal suspend fun correctionReview(handle: String, draft: CorrectionDraft): CorrectionReview =
        withContext(Dispatchers.IO) {
            val local = local
            CorrectionCodec.review(
                local.store.correctionReview(local.personFor(inventoryId()), inventoryId(), handle),
                draft,
            )
        }

    /**
     * Unit makes the lambda's value Unit whatever the store call returns.
     */
    suspend fun keepEditingCorrectionDraft(handle: String) = withContext(Dispatchers.IO) {
        val local = local
        local.store.keepEditingCorrectionDraft(
            local.personFor(inventoryId()),
            inventoryId(),
            handle,
        )
        Unit
    }

    /**
     * Ends with Unit for the same reason as keepEditingCorrectionDraft.
     */
    suspend fun discardCorrectionDraft(handle: String) = withContext(Dispatchers.IO) {
        val local = local
        local.store.discardCorrectionDraft(
            local.personFor(inventoryId()),
            inventoryId(),
            handle,
        )
        Unit
    }

    /**
     * Notifies in finally, so observers hear of the attempt even when the save throws.
     */
    suspend fun saveCorrectionReview(handle: String): InventorySnapshot =
        withContext(Dispatchers.IO) {
            val local = local
            try {
                local.store.saveCorrectionReview(
                    local.personFor(inventoryId()),
                    inventoryId(),
                    handle,
                )
            } finally {
                dataChangeNotifier.notifyLocalIntent()
            }
        }

    /**
     * Loads one item of the bound inventory.
     */
    suspend fun getItem(itemId: String): Item = withContext(Dispatchers.IO) {
        local.item(inventoryId(), itemId)
    }

    /**
     * Plain item search by query.
     */
    suspend fun searchItems(query: String): List<Item> = withContext(Dispatchers.IO) {
        local.search(inventoryId(), query)
    }

    /**
     * Empty kind and owner lists are passed to searchResults as given.
     */
    suspend fun searchInventory(
        query: String,
        kindIds: List<String> = emptyList(),
        ownerIds: List<String> = emptyList(),
    ): List<ItemSearchResult> = withContext(Dispatchers.IO) {
        local.searchResults(
            inventoryId(),
            query,
            kindIds,
            ownerIds,
        )
    }

    /**
     * Projected from the current snapshot, with no store call.
     */
    suspend fun relationships(itemId: String): RelationshipProjection =
        withContext(Dispatchers.IO) {
            Relationships.project(local.snapshot(inventoryId()), itemId)
        }

    /**
     * Throws IllegalArgumentException if the returned options are anchored on another item.
     */
    suspend fun relationshipOptions(
        itemId: String,
        relation: RelationshipKind,
    ): RelationshipOptions =
        withContext(Dispatchers.IO) {
            Relationships.options(local.snapshot(inventoryId()), itemId, relation)
                .also { options ->
                    require(options.item.id == itemId) {
                        "Relationship options changed the anchor Item"
                    }
                }
        }

    /**
     * Asks the store for a Part review and checks that it answers the question asked. Any other
     * review type throws, and so does a body whose itemId or assemblyId differs; a null assemblyId
     * must come back as null.
     */
    suspend fun reviewPart(
        itemId: String,
        assemblyId: String?,
    ): RelationshipReview.Part =
        withContext(Dispatchers.IO) {
            val local = local
            RelationshipCodec.review(
                local.store.reviewPart(
                    local.personFor(inventoryId()),
                    inventoryId(),
                    itemId,
                    assemblyId,
                ),
            ).let { review ->
                (review as? RelationshipReview.Part)
                    ?: error("Store returned another relationship review")
            }.also { review ->
                require(
                    review.body.itemId == itemId &&
                        review.body.assemblyId == assemblyId,
                ) {
                    "Part review changed the requested membership"
                }
            }
        }

    /**
     * Reviews a new association between two items with the given designation.
     */
    suspend fun reviewAssociation(
        firstId: String,
        secondId: String,
        designation: RelationshipDesignation,
    ): RelationshipReview.Association =
        withContext(Dispatchers.IO) {
            val local = local
            RelationshipCodec.review(
                local.store.reviewAssociation(
                    local.personFor(inventoryId()),
                    inventoryId(),
                    firstId,
                    secondId,
                    RelationshipCodec.storageDesignation(designation),
                ),
            ).let { review ->
                (review as? RelationshipReview.Association)
                    ?: error("Store returned another relationship review")
            }.also { review ->
                val body = review.body as? RelationshipReviewBody.CreateAssociation
                    ?: error("Store returned another association action")
                // Order counts: ends must equal listOf(firstId, secondId), so a review with the
                // ends swapped fails the check.
                require(
                    body.association.ends == listOf(firstId, secondId) &&
                        body.association.designation == designation,
                ) {
                    "Association review changed the requested relationship"
                }
            }
        }

    /**
     * Accepts only an EditAssociation body naming the same association and designation.
     */
    suspend fun reviewAssociationRole(
        associationId: String,
        designation: RelationshipDesignation,
    ): RelationshipReview.Association = withContext(Dispatchers.IO) {
        val local = local
        val review = RelationshipCodec.review(
            local.store.reviewAssociationRole(
                person = local.personFor(inventoryId()),
                inv = inventoryId(),
                associationId = associationId,
                designation = RelationshipCodec.storageDesignation(designation),
            ),
        ) as? RelationshipReview.Association
            ?: error("Store returned another relationship review")
        val body = review.body as? RelationshipReviewBody.EditAssociation
            ?: error("Store returned another association action")
        require(body.associationId == associationId && body.designation == designation) {
            "Association review changed the requested role"
        }
        review
    }

    /**
     * Accepts only an UnlinkAssociation body for the same association id.
     */
    suspend fun reviewAssociationUnlink(associationId: String): RelationshipReview.Association = withContext(Dispatchers.IO) {
        val local = local
        val review = RelationshipCodec.review(
            local.store.reviewAssociationUnlink(
                person = local.personFor(inventoryId()),
                inv = inventoryId(),
                associationId = associationId,
            ),
        ) as? RelationshipReview.Association
            ?: error("Store returned another relationship review")
        val body = review.body as? RelationshipReviewBody.UnlinkAssociation
            ?: error("Store returned another association action")
        require(body.associationId == associationId) { "Association review changed the requested link" }
        review
    }

    /**
     * Locations where a new item of kindId could go next to the anchor, computed from the current
     * snapshot.
     */
    suspend fun relatedItemLocations(anchorId: String, kindId: String): RelatedItemLocations = withContext(Dispatchers.IO) {
        val local = local
        Locations.forNewItem(local.snapshot(inventoryId()), anchorId, kindId)
    }

    /**
     * Reviews creating a new item related to the anchor. The checks cover the created item id, the
     * relation and the anchor, then the body's shape: a Part must be a CreateItem whose partOf is
     * the anchor, and GoesWith must be a CreateAssociatedItem with ends [anchorId, item.id] and
     * the requested designation.
     */
    suspend fun reviewRelatedItem(
        anchorId: String,
        relation: RelationshipKind,
        item: RetainedAddItem,
        designation: RelationshipDesignation,
    ): RelationshipReview.RelatedItem = withContext(Dispatchers.IO) {
        val local = local
        val review = RelationshipCodec.review(
            local.store.reviewRelatedItem(
                person = local.personFor(inventoryId()),
                inv = inventoryId(),
                anchorId = anchorId,
                relation = RelationshipCodec.storageKind(relation),
                item = RetainedAddDraftCodec.storageItem(item),
                designation = RelationshipCodec.storageDesignation(designation),
            ),
        ) as? RelationshipReview.RelatedItem
            ?: error("Store returned another relationship review")
        require(
            review.createdItemId == item.id &&
                review.relation == relation &&
                review.other.id == anchorId,
        ) { "Related-Item review changed the requested Items" }
        // Any other body type, or a body that fails its relation check, throws.
        when (val body = review.body) {
            is RelationshipReviewBody.CreateItem -> require(
                relation == RelationshipKind.Part && body.item.fields.partOf == anchorId,
            ) { "New Part review changed its assembly" }
            is RelationshipReviewBody.CreateAssociatedItem -> require(
                relation == RelationshipKind.GoesWith &&
                    body.association.ends == listOf(anchorId, item.id) &&
                    body.association.designation == designation,
            ) { "New associated Item review changed its relationship" }
            else -> error("Store returned another related-Item action")
        }
        review
    }

    /**
     * Rejects a review that belongs to another inventory. Because the require sits before try,
     * that rejection sends no notice, while a failed store save still does.
     */
    suspend fun saveRelationshipReview(review: RelationshipReview): InventorySnapshot = withContext(Dispatchers.IO) {
        val local = local
        require(review.inventoryId == inventoryId()) { "Relationship review belongs to another Inventory" }
        try {
            local.store.saveRelationshipReview(
                person = local.personFor(inventoryId()),
                inv = inventoryId(),
                review = RelationshipCodec.storageReview(review),
            )
        } finally {
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    /**
     * Compares sizes and sets, ignoring order: a request [a, b] matches options [b, a], but [a, b]
     * against [a, c] fails.
     */
    suspend fun moveOptions(itemIds: List<String>): MoveOptions = withContext(Dispatchers.IO) {
        val local = local
        val options = Locations.moves(local.snapshot(inventoryId()), itemIds)
        require(options.itemIds.size == itemIds.size && options.itemIds.toSet() == itemIds.toSet()) {
            "Move options changed the selected Items"
        }
        options
    }

    /**
     * The review must keep the destination and the same set of item ids at the same count; order
     * is ignored.
     */
    suspend fun reviewMove(itemIds: List<String>, destinationId: String?): MoveReview = withContext(Dispatchers.IO) {
        val local = local
        val review = local.store.reviewMove(
            person = local.personFor(inventoryId()),
            inv = inventoryId(),
            itemIds = itemIds,
            destinationId = destinationId,
        )
        require(
            review.request.destinationId == destinationId &&
                review.request.itemIds.size == itemIds.size &&
                review.request.itemIds.toSet() == itemIds.toSet(),
        ) { "Move review changed the requested Move" }
        review
    }

    /**
     * Notifies in finally, so a failed move still sends a notice.
     */
    suspend fun saveMoveReview(review: MoveReview): InventorySnapshot = withContext(Dispatchers.IO) {
        val local = local
        try {
            local.store.saveMoveReview(
                person = local.personFor(inventoryId()),
                inv = inventoryId(),
                review = review,
            )
        } finally {
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    /**
     * The review must name this inventory and the requested item.
     */
    suspend fun reviewDelete(itemId: String): DeleteReview = withContext(Dispatchers.IO) {
        val adapter = local
        val review = adapter.store.reviewDelete(adapter.personFor(inventoryId()), inventoryId(), itemId)
        require(review.inventoryId == inventoryId() && review.request.itemId == itemId) {
            "Delete review changed the requested Inventory or Item"
        }
        review
    }

    /**
     * Notifies in finally, as saveMoveReview does.
     */
    suspend fun saveDeleteReview(review: DeleteReview): InventorySnapshot = withContext(Dispatchers.IO) {
        val adapter = local
        try {
            adapter.store.saveDeleteReview(adapter.personFor(inventoryId()), inventoryId(), review)
        } finally {
            dataChangeNotifier.notifyLocalIntent()
        }
    }

    /**
     * Breadcrumb path for the item.
     */
    suspend fun getItemPath(itemId: String): List<BreadcrumbItem> = withContext(Dispatchers.IO) {
        local.path(inventoryId(), itemId)
    }

    /**
     * Items that local reports as needing a location.
     */
    suspend fun getItemsNeedingLocation(): List<Item> = withContext(Dispatchers.IO) {
        local.needsLocation(inventoryId())
    }

    /**
     * Queries the same way as getItems(itemId).
     */
    suspend fun getItemChildren(itemId: String): List<Item> = withContext(Dispatchers.IO) {
        local.items(inventoryId(), itemId)
    }

    /**
     * Creates an item with an optional [photo] in the local store under the given [actionId].
     */
    suspend fun createItem(
        request: ItemCreateRequest,
        photo: File? = null,
        actionId: String = Store.id()
    ): Item = withContext(Dispatchers.IO) {
        // When no actionId is passed, each call draws a new Store.id(). notifyChanged follows only
        // a successful create.
        val item = local.createItem(inventoryId(), request, photo, actionId)
        dataChangeNotifier.notifyChanged()
        item
    }

    suspend fun updateItem(itemId: String, request: ItemUpdateRequest): Item = withContext(Dispatchers.IO){
        // Notifies only after the update returns.
        val item = local.update(inventoryId(), itemId, request)
        dataChangeNotifier.notifyChanged()
        item
    }

    /**
     * Photos of one item.
     */
    suspend fun getItemPhotos(itemId: String): List<Photo> = withContext(Dispatchers.IO) {
        local.photos(inventoryId(), itemId)
    }

    suspend fun uploadPhoto(itemId: String, file: File): Photo = withContext(Dispatchers.IO){
        // Attaches the file to the item, then notifies.
        val photo = local.attach(inventoryId(), itemId, file)
        dataChangeNotifier.notifyChanged()
        photo
    }

    suspend fun deletePhoto(photoId: String): Unit = withContext(Dispatchers.IO){
        // Notifies after the photo is deleted.
        local.deletePhoto(inventoryId(), photoId)
        dataChangeNotifier.notifyChanged()
    }

    suspend fun reorderPhotos(itemId: String, photoIds: List<String>): List<Photo> = withContext(Dispatchers.IO){
        // Unlike the other photo changes, reordering sends no notice.
        local.reorder(inventoryId(), itemId, photoIds)
    }

    /**
     * Not suspending: the scope check and URL lookup run on the caller's thread.
     */
    fun photoUrl(photoId: String): String = local.photoUrl(inventoryId(), photoId)
}
