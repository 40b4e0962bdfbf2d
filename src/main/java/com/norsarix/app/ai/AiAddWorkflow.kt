/*
 * Runs one add-by-photo session as a state machine held in a MutableStateFlow. A captured photo
 * gets a handle, the repository stores and analyzes it, and the result becomes a list of drafts
 * that can be refined, corrected, edited, cropped, saved or discarded. Most actions go through
 * work, which sets busy, runs the block in the scope and turns exceptions into an error message.
 * Field edits go through retain instead, which runs writes one at a time behind a mutex and counts
 * them in pendingWrites; work refuses to start while any write is outstanding. The open handle,
 * pending photo and open panes are mirrored into SavedStateHandle, so init can rebuild the same
 * screen after the process is recreated.
 */
package com.norsarix.app.ai

import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.portrait.InventoryPhotoInputs
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsFunnelStep
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.editor.ItemEditorDraft
import com.norsarix.storage.Store
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Drives the AI add flow: capture, analysis, review, corrections, edits, crops and saving the drafts. */
class AiAddWorkflow internal constructor(
    private val repository: InventorRepository,
    private val scope: CoroutineScope,
    private val saved: SavedStateHandle,
    private val action: AiAction,
    private var parentId: String? = null,
    private val resumeTarget: RetainedAddTarget? = null,
    private val telemetry: ClientTelemetry,
) {
    val photoInputs: InventoryPhotoInputs get() = repository.photoInputs
    /**
     * Refreshed by retake once the session is reset.
     */
    val access = AiAccessWorkflow(repository, scope)
    /**
     * openRefinement fails its check and changeRefinementText does nothing unless the action is
     * Analyze.
     */
    val supportsRefinement: Boolean = action == AiAction.Analyze
    private val recovery = AiAddSavedState(saved)
    /**
     * Read once at construction; every later step in init uses this snapshot rather than the live
     * saved state.
     */
    private val restored = recovery.read()
    /**
     * The resume target is used only until the saved state records it as consumed, so a recreated
     * workflow does not apply the same resume twice.
     */
    private val resumeHandle = resumeTarget?.handle?.takeUnless { restored.resumeConsumed }
    /**
     * A handle restored from saved state takes precedence over the resume handle.
     */
    private val initialHandle = restored.handle ?: resumeHandle
    /**
     * A photo that was captured but not yet passed to beginAiDraft survives recreation as a file
     * path.
     */
    internal var pendingPhoto: File? = restored.pendingPhotoPath?.let(::File)
    /**
     * The phase starts at Analyzing whenever a handle exists. capturing starts true while a photo
     * is pending, which makes startCapture refuse.
     */
    internal val mutable = MutableStateFlow(
        AiAddState(
            phase = if (initialHandle == null) AiAddPhase.Camera else AiAddPhase.Analyzing,
            handle = initialHandle,
            capturing = pendingPhoto != null,
        ),
    )
    val state: StateFlow<AiAddState> = mutable.asStateFlow()
    /**
     * Makes retained writes run one at a time, so two quick edits cannot write out of order.
     */
    private val retentionQueue = Mutex()

    init {
        // The parent is restored from saved state only for a pending photo; otherwise load reads
        // it from the stored draft request.
        if (pendingPhoto != null) parentId = restored.pendingParentId
        // Writes the chosen handle back, so a handle that came from the resume target also
        // survives recreation.
        initialHandle?.let(recovery::retainHandle)
        if (resumeHandle != null) recovery.consumeResume()
        // Launched before load, so the observer also sees the busy and Analyzing states of the
        // initial load.
        scope.launch {
            state.collect(AiAddStateObserver)
        }
        work("load") {
            mutable.update { it.copy(types = repository.getTypes()) }
            mutable.value.handle?.let { handle ->
                if (pendingPhoto != null) {
                    mutable.update {
                        it.copy(
                            phase = AiAddPhase.Error,
                            error = "This Photo hasn't been stored yet. Retry before leaving, or discard it to retake.",
                        )
                    }
                    return@work
                } else {
                    // resumeHandle is non-null only when resumeTarget is, so this check cannot
                    // fail.
                    if (resumeHandle != null) repository.retainedAdd(checkNotNull(resumeTarget))
                    val draft = repository.aiDraft(handle)
                    parentId = draft.request.parentId
                    // Only a Ready analysis goes straight to the review list; any other status
                    // leaves the stored shot waiting for retryAnalysis.
                    if (draft.status == RetainedAnalysisStatus.Ready) {
                        review(handle)
                    } else {
                        mutable.update { it.copy(phase = AiAddPhase.Error, error = "The Shot is retained. Retry analysis when you're ready.") }
                    }
                }
            }
            // These panes are restored after the review, and restoreCrop needs the group handle
            // that is set by then.
            restored.editorHandle?.let { restoreEditor(it) }
            restored.cropHandle?.let { restoreCrop(it) }
            restored.correctionHandle?.let { restoreCorrection(it) }
            if (restored.refining) mutable.update { it.copy(refining = true) }
        }
    }

    /**
     * Returns false when busy, already capturing or a handle exists; the caller should open the
     * camera only on true.
     */
    fun startCapture(): Boolean {
        if (mutable.value.busy || mutable.value.capturing || mutable.value.handle != null) return false
        mutable.update { it.copy(capturing = true, error = null) }
        return true
    }

    /**
     * Ignored once capture has produced a handle, so a late failure cannot clear the state of a
     * shot that was already accepted.
     */
    fun captureFailed() {
        if (mutable.value.handle == null) {
            mutable.update { it.copy(capturing = false, error = "Couldn't take this Photo. Try again.") }
        }
    }

    /**
     * The handle and photo path are saved before any async work. If the process dies before the
     * photo is stored, init reopens in the recoverable error state.
     */
    fun capture(file: File) {
        if (mutable.value.busy || mutable.value.handle != null) return
        val handle = Store.id()
        recovery.retainHandle(handle)
        pendingPhoto = file
        recovery.retainPendingPhoto(file.absolutePath, parentId)
        mutable.update { it.copy(phase = AiAddPhase.Analyzing, handle = handle, capturing = true) }
        work("capture") {
            retainPhoto(handle)
            repository.analyzeAiDraft(handle)
            review(handle)
        }
    }

    /**
     * beginAiDraft is called only while a photo is pending, so on a retry after the photo was
     * stored only the bookkeeping runs. If beginAiDraft throws, pendingPhoto and its saved path
     * stay set for retryAnalysis.
     */
    private suspend fun retainPhoto(handle: String) {
        pendingPhoto?.let { photo -> repository.beginAiDraft(handle, action, photo, parentId) }
        pendingPhoto = null
        recovery.clearPendingPhoto()
        mutable.update { it.copy(capturing = false) }
    }

    fun retryAnalysis() {
        // Without a handle there is nothing to analyze, so the call is ignored.
        val handle = mutable.value.handle ?: return
        work("retryAnalysis") {
            mutable.update { it.copy(phase = AiAddPhase.Analyzing) }
            retainPhoto(handle)
            repository.analyzeAiDraft(handle)
            review(handle)
        }
    }

    /**
     * firstReview is taken before prepareAiItems, and ADD_STARTED is sent once per reviewed draft
     * only on that first pass. For example, three drafts give three events the first time and none
     * on later reviews. The draft is read again afterward, so the refinement text and result match
     * what the repository now holds.
     */
    private suspend fun review(handle: String) {
        val draft = repository.aiDraft(handle)
        val firstReview = !draft.hasPreparedItems
        val reviewed = repository.prepareAiItems(handle)
        if (firstReview) reviewed.forEach { telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_STARTED)) }
        val completed = repository.aiDraft(handle)
        mutable.update {
            it.copy(
                phase = AiAddPhase.Results,
                drafts = reviewed,
                refineText = completed.refinementText,
                refinement = completed.refinement?.forReview(),
            )
        }
    }

    fun openRefinement() = work("openRefinement") {
        // When this check fails, work reports the failure as the error instead of opening the
        // pane.
        check(supportsRefinement)
        recovery.retainRefining(true)
        mutable.update { it.copy(refining = true) }
    }

    fun changeRefinementText(text: String) {
        // Ignored while busy or once a refinement result exists, so the instruction cannot drift
        // from the one that produced the result.
        if (!supportsRefinement || mutable.value.busy || mutable.value.refinement != null) return
        val handle = mutable.value.handle ?: return
        session.action("aiAdd.refinementTextChanged")
        // The screen shows the text at once; storing it happens afterward through retain.
        mutable.update { it.copy(refineText = text) }
        retain("Couldn't retain this instruction. Retry before leaving.") {
            repository.retainAiRefinementText(handle, text)
        }
    }

    fun refine() = work("refine") {
        val handle = checkNotNull(mutable.value.handle)
        // Stores the latest typed text first, so refineAiDraft uses what is on screen.
        if (mutable.value.refinement == null) {
            repository.retainAiRefinementText(handle, mutable.value.refineText)
        }
        // On failure, review still reloads whatever the repository kept before the error is
        // rethrown for work to show.
        runCatching { repository.refineAiDraft(handle) }
            .onFailure {
                review(handle)
                throw it
            }
        review(handle)
    }

    fun closeRefinement() = work("closeRefinement") {
        // Stores the typed text on close as well, so an unrun instruction is not lost.
        if (mutable.value.refinement == null) {
            repository.retainAiRefinementText(checkNotNull(mutable.value.handle), mutable.value.refineText)
        }
        recovery.retainRefining(false)
        mutable.update { it.copy(refining = false) }
    }

    fun useRefinement() = work("useRefinement") {
        val handle = checkNotNull(mutable.value.handle)
        // Records each draft's status before the refinement is applied, keyed by item id, to count
        // funnel changes afterward.
        val before = repository.prepareAiItems(handle).associate { it.item.id to it.status }
        var failure: Exception? = null
        // A failure is held until review and telemetry have run, so the list and events still
        // reflect any partial change.
        try {
            repository.useAiRefinement(handle)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure = error
        }
        review(handle)
        // Counts drafts that were active before, meaning any status but Saved or Discarded, and
        // are Discarded now. For example, if before held a as active and b as Saved and afterward
        // a is Discarded and c is new, one ADD_CANCELLED and one ADD_STARTED are sent.
        mutable.value.drafts
            .filter { item ->
                before[item.item.id].let { status ->
                    status != null && status !in setOf(RetainedAddStatus.Saved, RetainedAddStatus.Discarded) &&
                        item.status == RetainedAddStatus.Discarded
                }
            }
            .forEach { telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_CANCELLED)) }
        mutable.value.drafts.filter { it.item.id !in before }.forEach {
            telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_STARTED))
        }
        // If the repository cleared the refinement, the pane closes and a held failure is not
        // reported; otherwise the held failure is rethrown.
        if (mutable.value.refinement == null) {
            recovery.retainRefining(false)
            mutable.update { it.copy(refining = false) }
        } else {
            failure?.let { throw it }
        }
    }

    /** Keeps the suggested values and closes the refinement. */
    fun keepSuggestions() = work("keepSuggestions") {
        val handle = checkNotNull(mutable.value.handle)
        repository.keepAiSuggestions(handle)
        review(handle)
        recovery.retainRefining(false)
        mutable.update { it.copy(refining = false) }
    }

    fun confirm(handle: String) = save("confirm", listOf(handle))

    fun confirmAll() {
        // Only drafts that are not yet resolved are sent to save.
        save("confirmAll", mutable.value.drafts.filterNot(RetainedAddDraft::isResolved).map { it.item.id })
    }

    /**
     * Retries only the drafts whose status is NeedsAttention.
     */
    fun retryFailed() = save("retryFailed", mutable.value.drafts.filter {
        it.status == RetainedAddStatus.NeedsAttention
    }.map { it.item.id })

    /**
     * The group is the analysis handle and the handles are item ids. Resolution is checked against
     * the repository rather than the state. A failed save is swallowed so the remaining items are
     * still tried, and ADD_CONFIRMED is sent only when the reloaded draft shows saved. Review runs
     * after each item, so the list updates one item at a time.
     */
    private fun save(action: String, handles: List<String>) = work(action) {
        val group = checkNotNull(mutable.value.handle)
        handles.forEach { handle ->
            if (repository.addDraft(handle).isResolved) return@forEach
            try {
                repository.saveAddDraft(handle)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Continue with the reloaded draft.
            }
            if (repository.addDraft(handle).isSaved) {
                telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_CONFIRMED))
            }
            review(group)
        }
    }

    fun done() = work("done") {
        val handle = checkNotNull(mutable.value.handle)
        repository.finishAiDraft(handle)
        // Clearing the saved handle makes a recreated workflow start at the camera instead of
        // reopening this session.
        recovery.retainHandle(null)
        mutable.update { it.copy(phase = AiAddPhase.Done) }
    }

    fun discard(handle: String) = work("discard") {
        val group = checkNotNull(mutable.value.handle)
        // Read before discarding, so ADD_CANCELLED counts only a draft that was active and ends up
        // Discarded.
        val wasUnresolved = !repository.addDraft(handle).isResolved
        repository.discardAiItem(group, handle)
        review(group)
        if (wasUnresolved && repository.addDraft(handle).status == RetainedAddStatus.Discarded) {
            telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_CANCELLED))
        }
    }

    fun retake() = work("retake") {
        // Active drafts are counted before the group is discarded, since their status can no
        // longer be checked afterward.
        val active = mutable.value.drafts.count { !repository.addDraft(it.item.id).isResolved }
        mutable.value.handle?.let { repository.discardAiDraft(it) }
        repeat(active) { telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_CANCELLED)) }
        recovery.clearWorkflow()
        pendingPhoto = null
        // Resets to a fresh state but keeps the loaded types. busy is set to true in the new state
        // so it stays set until work's finally clears it.
        mutable.value = AiAddState(
            types = mutable.value.types,
            busy = true,
        )
        access.refresh()
    }

    fun choose(handle: String, label: String, selectedId: String) = work("chooseFact") {
        repository.resolveAddConflict(handle, label, selectedId)
        // Reloads the whole group, since resolving a conflict can change the draft shown in the
        // list.
        review(checkNotNull(mutable.value.handle))
    }

    /**
     * Types are reloaded so the kind picker is current. The selected kind is the draft's own kind
     * if it still exists, otherwise the first kind. With no kinds at all, the message becomes the
     * error.
     */
    fun correct(handle: String) = work("openKindReview") {
        val draft = repository.addDraft(handle)
        val kinds = repository.getTypes()
        mutable.update { it.copy(types = kinds) }
        val selected = kinds.firstOrNull { it.id == draft.item.kindId } ?: kinds.firstOrNull()
            ?: error("Add a Kind to the Setup before reviewing this draft.")
        repository.beginAddCorrection(handle, selected.id)
        // The correction is saved before it is loaded into state, so it can be reopened after
        // recreation.
        recovery.retainCorrection(handle)
        restoreCorrection(handle)
    }

    private suspend fun restoreCorrection(handle: String) {
        mutable.update { it.copy(correction = repository.addCorrection(handle)) }
    }

    /** Chooses the Kind for the correction under review. */
    fun correctionKind(handle: String, kindId: String) =
        changeCorrection(handle, "reviewKind") {
            repository.chooseAddCorrectionKind(handle, kindId)
        }

    /** Changes the field mapping of the correction under review. */
    fun correctionMapping(handle: String, mapping: AddCorrectionMapping) =
        changeCorrection(handle, "reviewMapping") {
            repository.changeAddCorrectionMapping(handle, mapping)
        }

    fun correctionLocation(handle: String, parentId: String?) =
        changeCorrection(handle, "reviewLocation") {
            repository.changeAddCorrectionLocation(handle, parentId)
        }

    private fun changeCorrection(handle: String, action: String, change: suspend () -> Unit) = work(action) {
        val correction = mutable.value.correction
        // Ignores calls for any item other than the open correction, so stale calls from a closed
        // pane have no effect.
        if (correction?.itemId != handle) return@work
        change()
        restoreCorrection(handle)
    }

    /** Applies the correction, then reloads the review and closes the correction. */
    fun applyCorrection(handle: String) = changeCorrectionAndClose(handle, "applyKindReview") {
        repository.applyAddCorrection(handle)
    }

    /** Cancels the correction, then reloads the review and closes the correction. */
    fun cancelCorrection(handle: String) = changeCorrectionAndClose(handle, "cancelKindReview") {
        repository.cancelAddCorrection(handle)
    }

    /**
     * Makes no repository change but still reloads the review and clears the open correction.
     */
    fun closeCorrection(handle: String) = changeCorrectionAndClose(handle, "closeKindReview") {}

    private fun changeCorrectionAndClose(handle: String, action: String, change: suspend () -> Unit) = work(action) {
        val correction = mutable.value.correction
        // Uses the same stale-call guard as changeCorrection.
        if (correction?.itemId != handle) return@work
        change()
        review(checkNotNull(mutable.value.handle))
        recovery.retainCorrection(null)
        mutable.update { it.copy(correction = null) }
    }

    fun edit(handle: String) = work("openEditor") {
        val draft = repository.addDraft(handle)
        // Editing is refused while conflicts remain; the check message becomes the error.
        check(draft.conflicts.isEmpty()) { "Choose the conflicting values first." }
        recovery.retainEditor(handle)
        restoreEditor(handle)
    }

    private suspend fun restoreEditor(handle: String) {
        mutable.update { it.copy(editor = repository.openAddEditor(handle)) }
    }

    /**
     * The handle defaults to the open editor, and a call naming a different item is ignored.
     */
    fun changeEditor(handle: String? = mutable.value.editor?.itemId, change: (ItemEditorDraft) -> ItemEditorDraft) {
        val current = mutable.value.editor?.takeIf { it.itemId == handle } ?: return
        updateEditor(change(current))
    }

    /**
     * Sends the current editor again unchanged, to repeat a write that failed.
     */
    fun retryEditor(handle: String? = mutable.value.editor?.itemId) {
        val current = mutable.value.editor?.takeIf { it.itemId == handle } ?: return
        updateEditor(current)
    }

    private fun updateEditor(editor: ItemEditorDraft) {
        // Ignored while a work block runs, so an edit cannot race with closeEditor or a review.
        if (mutable.value.busy || editor.itemId != mutable.value.editor?.itemId) return
        session.action("aiAdd.editChanged")
        mutable.update { it.copy(editor = editor) }
        retain("Couldn't retain these edits. Retry before leaving this draft.") {
            retainEditor(editor)
        }
    }

    /**
     * A non-null result is treated as an error message by closeEditor; updateEditor ignores it.
     */
    private suspend fun retainEditor(editor: ItemEditorDraft): String? = repository.retainAddEditor(editor)

    fun closeEditor(handle: String? = mutable.value.editor?.itemId) {
        // The same check is repeated inside the block, because the block runs later in the scope
        // and the editor may have changed by then.
        if (handle == null || mutable.value.editor?.itemId != handle) return
        work("closeEditor") {
            if (mutable.value.editor?.itemId != handle) return@work
            val editor = checkNotNull(mutable.value.editor)
            // A non-null message from the repository fails the close and leaves the editor open.
            retainEditor(editor)?.let { error(it) }
            val group = checkNotNull(mutable.value.handle)
            review(group)
            recovery.retainEditor(null)
            mutable.update { it.copy(editor = null) }
        }
    }

    fun crop(handle: String) = work("openCrop") {
        // The open crop is saved before it is loaded, so it can be reopened after recreation.
        recovery.retainCrop(handle)
        restoreCrop(handle)
    }

    private suspend fun restoreCrop(handle: String) {
        // Needs the group handle, which is why init restores the crop only after loading the
        // handle.
        val group = checkNotNull(mutable.value.handle)
        val input = repository.aiCropInput(group, handle)
        mutable.update { it.copy(crop = AiCropState(handle, input.shot, input.box)) }
    }

    fun setCropBox(box: CropBox, handle: String? = mutable.value.crop?.itemId) {
        val current = mutable.value.crop?.takeIf { it.itemId == handle } ?: return
        if (mutable.value.busy) return
        session.action("aiAdd.cropChanged")
        // The box is clamped before the comparison, so a change that clamps to the current box
        // writes nothing.
        val next = box.clamped()
        if (next == current.box) return
        mutable.update { it.copy(crop = current.copy(box = next)) }
        retain("Couldn't retain the crop selection. Try again.") {
            repository.retainAddCrop(current.itemId, next)
        }
    }

    /**
     * pendingWrites is raised before the launch, so work sees it at once. It is lowered in finally
     * even on failure. A failed write sets the message but does not roll back the state already
     * shown.
     */
    private fun retain(failureMessage: String, block: suspend () -> Unit) {
        mutable.update { it.copy(pendingWrites = it.pendingWrites + 1) }
        scope.launch {
            try {
                retentionQueue.withLock { block() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update { state -> state.copy(error = failureMessage) }
            } finally {
                mutable.update { it.copy(pendingWrites = it.pendingWrites - 1) }
            }
        }
    }

    fun applyCrop(handle: String? = mutable.value.crop?.itemId) = work("applyCrop") {
        val current = mutable.value.crop?.takeIf { it.itemId == handle } ?: return@work
        val group = checkNotNull(mutable.value.handle)
        // The displayed box is stored first, so the crop applies what the user sees even if an
        // earlier retain failed.
        repository.retainAddCrop(current.itemId, current.box)
        repository.applyAiCrop(group, current.itemId)
        review(group)
        recovery.retainCrop(null)
        mutable.update { it.copy(crop = null) }
    }

    fun closeCrop(handle: String? = mutable.value.crop?.itemId) = work("closeCrop") {
        val current = mutable.value.crop?.takeIf { it.itemId == handle } ?: return@work
        val group = checkNotNull(mutable.value.handle)
        // Writes only when the displayed box differs from the stored one.
        if (current.box != repository.aiCropInput(group, current.itemId).box) {
            repository.retainAddCrop(current.itemId, current.box)
        }
        review(group)
        recovery.retainCrop(null)
        mutable.update { it.copy(crop = null) }
    }

    /**
     * Prefers the staged photo bytes, falls back to the URL of the item's first photo, and returns
     * null when neither exists.
     */
    fun photoModel(draft: RetainedAddDraft): Any? = draft.stagedPhoto?.bytes?.copy()
        ?: draft.item.photos.firstOrNull()?.id?.let(repository::photoUrl)

    private fun work(action: String, block: suspend () -> Unit) {
        // The action is logged even when the call is refused. A refusal while busy or while writes
        // are pending is silent.
        session.action("aiAdd.$action")
        if (mutable.value.busy || mutable.value.pendingWrites > 0) return
        mutable.update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other exception's message becomes the error. Cancellation is rethrown, and
                // busy is cleared in finally in every case.
                mutable.update { it.copy(error = error.message) }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

}
