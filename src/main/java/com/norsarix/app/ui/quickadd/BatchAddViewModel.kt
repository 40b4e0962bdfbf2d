package com.norsarix.app.ui.quickadd

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.ai.AddCorrectionMapping
import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.ai.AiAccessWorkflow
import com.norsarix.app.ai.RetainedAddDraft
import com.norsarix.app.ai.RetainedAnalysisStatus
import com.norsarix.app.ai.RetainedBatchEditor
import com.norsarix.app.ai.RetainedBatchShotStatus
import com.norsarix.app.ai.openAddEditor
import com.norsarix.app.ai.retainBatchEditor
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.BatchPhase
import com.norsarix.app.batch.BatchShot
import com.norsarix.app.batch.BatchSuggestion
import com.norsarix.app.batch.ParentCandidate
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.data.model.RetainedAddFlow
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.portrait.InventoryPhotoInputs
import com.norsarix.app.portrait.PortraitSnapshot
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsFunnelStep
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.editor.ItemEditorDraft
import com.norsarix.app.ui.navigation.BatchInventorizeDestination
import com.norsarix.app.ui.navigation.RetainedAddDestination
import com.norsarix.storage.Store
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class BatchAddViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    repositoryInput: InventorRepository,
    val telemetry: ClientTelemetry,
) : ViewModel() {
    /**
     * Every repository call in this class goes through this instance, not through repositoryInput.
     */
    val repository: InventorRepository = repositoryInput.forSelectedInventory()
    val aiAccess = AiAccessWorkflow(this.repository, viewModelScope)
    /**
     * Starts from the navigation target, and the queued load overwrites it with the retained
     * draft's parentId.
     */
    private var parentId = BatchInventorizeDestination.targetOrNull(savedStateHandle)?.itemId
    /**
     * Non-null when the screen was opened to resume an existing Batch add; when it is null, the
     * load begins a new draft.
     */
    private val resumeHandle = RetainedAddDestination.targetOrNull(savedStateHandle, RetainedAddFlow.Batch)?.handle
    private val recovery = BatchAddSavedState(savedStateHandle)
    private val restored = recovery.read()
    /**
     * Order of precedence is the handle saved in SavedStateHandle, then the resume target's
     * handle, then a new Store.id(). The chosen value is written back straight away, so a restored
     * process resumes the same draft. For example, with no saved handle and resumeHandle "h1",
     * handle is "h1" and retainHandle("h1") runs.
     */
    val handle: String = (restored.handle ?: resumeHandle ?: Store.id()).also(recovery::retainHandle)

    /**
     * This field is reassigned with restored or candidate sessions in many places, so code should
     * read it again after any suspension instead of keeping an older instance.
     */
    internal var sessionModel = BatchFilingSession(parentId)
    /**
     * Every block passed to enqueue runs while holding this lock, so no two queued writes overlap.
     */
    private val queue = Mutex()
    /**
     * Set only while finish runs; during that time onCaptureStarted refuses new captures.
     */
    private var finishing = false
    private val _uiState = MutableStateFlow(
        BatchAddUiState(snapshot = sessionModel.snapshot()),
    )
    val uiState: StateFlow<BatchAddUiState> = _uiState.asStateFlow()

    init {
        // The load is the first queued block, so actions enqueued during startup wait on the mutex
        // until it finishes.
        enqueue("load") {
            try {
                // For a new batch, the draft is created from the empty session's serialization;
                // otherwise the existing target is resumed through retainedAdd.
                if (resumeHandle == null) repository.beginBatchDraft(handle, parentId, sessionModel.serialize())
                else repository.retainedAdd(RetainedAddTarget(RetainedAddFlow.Batch, handle))
                // Both branches then read the draft back, so the session, parentId and photos all
                // come from the retained copy.
                val retained = repository.batchDraft(handle)
                parentId = retained.parentId
                val photos = retained.retainedShotIds.associateWith { repository.batchShotPhoto(handle, it) }
                // Shots whose ids are retained take the photo the repository returned; any other
                // shot keeps the photo recorded in its snapshot.
                sessionModel = BatchFilingSession.restore(retained.snapshot) { id, original ->
                    photos[id] ?: original
                }
                // If a starting place is retained for the parent, its path names are joined with "
                // / ". For example, [Garage, Shelf] becomes "Garage / Shelf".
                parentId?.let { parent ->
                    repository.retainedStartingPlace(parent)?.let { target ->
                        sessionModel.apply(
                            BatchAction.SetStartingPlace(
                                parent,
                                target.name,
                                repository.getItemPath(parent).joinToString(" / ") { it.name },
                            ),
                        )
                    }
                }
                // Reconciles each live shot's status with its retained AI draft, one at a time,
                // inside the load.
                sessionModel.snapshot().shots.filter { it.status != ShotStatus.Discarded }
                    .forEach { shot -> recover(shot.id) }
                // Closed means no editor. Unrecorded falls back to the shot id saved in
                // SavedStateHandle. Open uses the retained shot id.
                val retainedEditor = when (val editor = retained.editor) {
                    RetainedBatchEditor.Closed -> null
                    RetainedBatchEditor.Unrecorded -> restored.editorShotId
                    is RetainedBatchEditor.Open -> editor.shotId
                }
                retainedEditor?.let { restoreEditor(it) }
                // If the item no longer has a correction, restoreCorrection clears the saved
                // correction id.
                restored.correctionShotId?.let { restoreCorrection(it) }
                // Passing false means an editor save error is only shown; it does not abort the
                // load. The flush also stores any shot photos the draft lacks and retains the
                // snapshot.
                flush(false)
                loadParents()
                _uiState.update { it.copy(types = repository.getTypes().sortedBy { type -> type.label }) }
            } finally {
                _uiState.update { it.copy(loading = false) }
                publish()
            }
        }
        // Each uiState value is passed to ObservationCollector for as long as viewModelScope
        // lives.
        viewModelScope.launch {
            uiState.collect(ObservationCollector)
        }
    }

    val photoInputs: InventoryPhotoInputs get() = repository.photoInputs

    // Writes run one at a time; a queued write is skipped once the batch should be left.
    internal fun enqueue(action: String, block: suspend () -> Unit) {
        // The action name is passed to session.action with a "batchAdd." prefix, for example
        // "batchAdd.open".
        session.action("batchAdd.$action")
        // The counter is raised synchronously, before the coroutine starts, and the finally block
        // always lowers it, whether the block succeeds, fails or is skipped.
        _uiState.update { it.copy(pendingWrites = it.pendingWrites + 1) }
        // UNDISPATCHED starts the coroutine at once on the caller's thread, so blocks enqueued
        // from one thread reach the mutex in call order.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                queue.withLock {
                    // The shouldLeave check runs under the lock. Once a finish or discard has set
                    // the session to leave, any block still waiting in the queue is dropped.
                    if (!sessionModel.snapshot().shouldLeave) block()
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a retention failure.
                throw cancelled
            } catch (failure: Exception) {
                // Every other exception, including check and error failures such as "Choose the
                // conflicting values first.", becomes this same generic toast and leaveMessage;
                // the exception's own text is not shown.
                _uiState.update {
                    it.copy(
                        toast = "Couldn't retain this change. Try again.",
                        leaveMessage = "Couldn't retain this change. Retry before leaving.",
                    )
                }
            } finally {
                _uiState.update { it.copy(pendingWrites = it.pendingWrites - 1) }
            }
        }
    }

    // Saves the open editor, captures shots the retained draft lacks, then retains the snapshot.
    // With requireCompleteEditor, a failed editor save aborts the flush.
    internal suspend fun flush(requireCompleteEditor: Boolean = true) {
        // This runs only while an editor is open: the editor's fields are saved together with the
        // current serialized session.
        _uiState.value.editor?.let { editor ->
            val shotId = sessionModel.snapshot().openId ?: error("Required value was null.")
            val saveProgress = sessionModel.serialize()
            val errorMessage = repository.retainBatchEditor(handle, shotId, editor, saveProgress)
            _uiState.update { it.copy(error = errorMessage) }
            // With requireCompleteEditor set, an editor save error stops the flush before the
            // snapshot is retained. The message stays in uiState.error, and enqueue shows the
            // toast.
            if (requireCompleteEditor && errorMessage != null) error(errorMessage)
        }
        val sessionExpected = repository.batchDraft(handle)
        // For example, if shot A is retained, B is not, and C is Discarded, only B's photo is
        // captured here.
        val pendingPhotos = sessionModel.snapshot().shots
            .filter { it.status != ShotStatus.Discarded && !sessionExpected.containsShot(it.id) }
        pendingPhotos.forEach { shot ->
            repository.captureBatchShot(handle, shot.id, shot.photo, sessionModel.serialize())
        }
        // The snapshot is retained last, after every live shot's photo has been stored.
        repository.retainBatchSnapshot(handle, sessionModel.serialize())
        // leaveMessage is cleared only after a complete flush. Failures set it again through the
        // catch in enqueue.
        _uiState.update { it.copy(leaveMessage = null) }
    }

    /**
     * The UI is updated before the write. If flush throws, the change stays in memory, and the
     * leaveMessage asks the user to retry through retryRetention.
     */
    internal suspend fun change(action: BatchAction) {
        sessionModel.apply(action)
        publish()
        flush()
    }

    internal fun publish() {
        val snapshot = sessionModel.snapshot()
        // A crop preview is built only for an open shot that is Ready and has a box; in every
        // other case the portrait is Empty.
        val openShot = snapshot.openShot?.takeIf { it.status == ShotStatus.Ready }
        val selection = openShot?.box
        _uiState.update { state ->
            val portrait = if (openShot != null && selection != null) {
                PortraitSnapshot.Pending(openShot.photo, selection, selection.isWhole)
            } else PortraitSnapshot.Empty
            // The review panel survives only while it belongs to the open shot, so opening another
            // shot drops it.
            val requestedReview = state.review?.takeIf { panel ->
                panel.shotId == openShot?.id
            }
            state.copy(
                snapshot = snapshot,
                toast = snapshot.leaveMessage ?: snapshot.notice ?: state.toast,
                portrait = portrait,
                review = requestedReview,
            )
        }
    }

    /**
     * Returns false to refuse a capture while finishing, while loading, once the session should
     * leave, or outside the Camera phase. A true result must later be balanced by onPhotoCaptured
     * or onCaptureFailed.
     */
    fun onCaptureStarted(): Boolean {
        if (finishing || _uiState.value.loading) return false
        val snapshot = sessionModel.snapshot()
        if (snapshot.shouldLeave || snapshot.phase != BatchPhase.Camera) return false
        session.action("batchAdd.captureStarted")
        // While this count is non-zero, waitingForCapture holds back any action that would leave
        // the batch.
        _uiState.update { it.copy(capturesInFlight = it.capturesInFlight + 1) }
        return true
    }

    /**
     * Stores the captured photo as a new Shot. The in-flight capture count is
     * lowered whether or not the Shot could be retained.
     */
    fun onPhotoCaptured(file: File) = enqueue("photoCaptured") {
        try {
            retainCapturedPhoto(file)
        } finally {
            captureFinished()
        }
    }

    private suspend fun retainCapturedPhoto(file: File) {
        val shot = Store.id()
        // The capture is tried on a copy. If the session does not add a shot with the new id, the
        // method returns without storing the file or raising an error.
        val candidate = BatchFilingSession.restore(sessionModel.serialize())
        candidate.apply(BatchAction.Capture(shot, file))
        if (candidate.snapshot().shots.none { it.id == shot }) return
        try {
            val serialized = candidate.serialize()
            // The photo is stored with the candidate's serialization before the candidate replaces
            // the live session.
            repository.captureBatchShot(handle, shot, file, serialized)
            sessionModel = candidate
            publish()
            // Analysis is launched outside the queue, so later actions are not held up while it
            // runs.
            analyze(shot)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Record the failure on the Shot before rethrowing.
            candidate.apply(
                BatchAction.AnalysisFailed(shot, "Couldn't retain this Shot. Retry before leaving."),
            )
            // Even on failure, the shot enters the live session marked as failed so it can be
            // retried. The rethrow below makes enqueue show the toast.
            sessionModel = candidate
            publish()
            throw IllegalStateException("Shot retention failed")
        }
    }

    private fun captureFinished() {
        // coerceAtLeast(0) keeps the count at zero or above when a finish is reported more times
        // than a start.
        _uiState.update { it.copy(capturesInFlight = (it.capturesInFlight - 1).coerceAtLeast(0)) }
    }

    /**
     * This is not queued, so the in-flight count drops immediately.
     */
    fun onCaptureFailed() {
        session.action("batchAdd.captureFailed")
        captureFinished()
        _uiState.update { it.copy(toast = "Couldn't take that photo. Try again.") }
    }

    fun consumeToast() = _uiState.update { it.copy(toast = null) }

    /**
     * A successful flush clears leaveMessage, which ends the retry prompt.
     */
    fun retryRetention() = enqueue("retryRetention") {
        flush()
    }

    /**
     * While an editor or a correction is open, most navigation and shot changes return without
     * doing anything.
     */
    private fun hasOpenReview(): Boolean =
        _uiState.value.let { it.editor != null || it.correction != null }

    fun open(shotId: String) = enqueue("open") {
        if (hasOpenReview()) return@enqueue
        // The current shot's edits are retained before switching. refreshReview then loads the
        // review panel for the newly opened shot.
        flush()
        change(BatchAction.Open(shotId))
        refreshReview()
    }

    fun addPhotos() = enqueue("addPhotos") {
        if (hasOpenReview()) return@enqueue
        flush()
        change(BatchAction.AddPhotos)
    }

    /**
     * No flush runs first; the flush inside change retains the result.
     */
    fun stay() = enqueue("stay") {
        if (!hasOpenReview()) {
            change(BatchAction.Stay)
        }
    }

    fun back() = enqueue("back") {
        if (hasOpenReview()) return@enqueue
        flush()
        // Back is tried on a copy, following the same pattern as done.
        val candidate = BatchFilingSession.restore(sessionModel.serialize())
        candidate.apply(BatchAction.Back)
        if (waitingForCapture(candidate)) return@enqueue
        if (candidate.snapshot().shouldLeave) {
            // If leaving, the draft is finished and the candidate installed; no new snapshot is
            // retained.
            finish(candidate)
        } else {
            change(BatchAction.Back)
        }
    }

    fun done() = enqueue("done") {
        if (hasOpenReview()) return@enqueue
        flush()
        // Try the Done action on a copy first, so the live session only changes once it is accepted.
        val candidate = BatchFilingSession.restore(sessionModel.serialize())
        candidate.apply(BatchAction.Done)
        if (waitingForCapture(candidate)) return@enqueue
        if (candidate.snapshot().shouldLeave) {
            finish(candidate)
        } else {
            change(BatchAction.Done)
        }
    }

    /** Holds back leaving while a capture is still running and tells the user so. */
    private fun waitingForCapture(candidate: BatchFilingSession): Boolean {
        // For example, with capturesInFlight at 1 and a Done that would leave, only the toast
        // appears and the session is unchanged; the user must repeat the action.
        if (candidate.snapshot().shouldLeave && _uiState.value.capturesInFlight != 0) {
            _uiState.update { it.copy(toast = "Finishing that Photo. Try again in a moment.") }
            return true
        }
        return false
    }

    private suspend fun finish(candidate: BatchFilingSession) {
        finishing = true
        try {
            // If finishBatchDraft throws, the saved handle stays and sessionModel keeps its
            // previous value.
            repository.finishBatchDraft(handle)
            // Clearing the saved handle means a later restored ViewModel begins a new draft
            // instead of reopening this one.
            recovery.retainHandle(null)
            // Installing a leaving candidate causes every block still queued to be skipped by the
            // check in enqueue.
            sessionModel = candidate
            publish()
        } finally {
            finishing = false
        }
    }

    /** The open shot, if it is [shotId] and no review or correction is in the way. */
    private fun openShot(shotId: String?): BatchShot? =
        sessionModel.snapshot().openShot?.takeIf {
            // This also returns null while a correction review is in progress, so setBox, edit,
            // setPlace, retry and approve do nothing in that state.
            it.id == shotId && !hasOpenReview() && _uiState.value.review?.correcting != true
        }

    /**
     * The default shotId is read when the method is called, not when the block runs. A queued edit
     * for shot A is therefore dropped if another shot is open by the time it runs.
     */
    fun setBox(box: CropBox, shotId: String? = sessionModel.snapshot().openId) =
        enqueue("setBox") { openShot(shotId)?.let { change(BatchAction.SetCrop(it.id, box)) } }

    fun changeName(name: String, shotId: String? = sessionModel.snapshot().openId) =
        edit("nameChanged", shotId) { it.copy(name = name) }

    /**
     * A kind change goes through reviewKind, which opens a correction, rather than through
     * EditReady.
     */
    fun changeKind(kind: String, shotId: String? = sessionModel.snapshot().openId) =
        reviewKind(shotId, kind)

    fun changeDescription(description: String, shotId: String? = sessionModel.snapshot().openId) =
        edit("descriptionChanged", shotId) { it.copy(description = description) }

    private fun edit(action: String, shotId: String?, transform: (BatchShot) -> BatchShot) =
        enqueue(action) {
            openShot(shotId)?.let(transform)?.let {
                // EditReady always carries all four fields, with only the transformed field
                // different from the open shot.
                change(BatchAction.EditReady(it.id, it.name, it.typeId, it.description))
            }
        }

    fun setPlace(parentId: String?, parentPath: String, shotId: String? = sessionModel.snapshot().openId) =
        enqueue("setPlace") { openShot(shotId)?.let { change(BatchAction.SetPlace(it.id, parentId, parentPath)) } }

    /**
     * The review is loaded only for an open shot that is Ready. single() expects exactly one
     * prepared item per shot and throws otherwise.
     */
    private suspend fun refreshReview() {
        val shot = sessionModel.snapshot().openShot ?: return
        if (shot.status != ShotStatus.Ready) return
        val prepared = repository.prepareAiItems(shot.id).single()
        _uiState.update { it.copy(review = BatchItemReview(shot.id, prepared.item.id, prepared.conflicts, prepared.hasCorrection)) }
    }

    /**
     * Opens the correction panel for the open shot. The shotId must match the open shot, and the
     * shot must be Ready.
     */
    fun reviewKind(shotId: String?, kind: String?) {
        enqueue(action = "openKindReview") {
            if (hasOpenReview()) return@enqueue
            flush()
            val shot = sessionModel.snapshot().openShot ?: return@enqueue
            if (shot.id != shotId || shot.status != ShotStatus.Ready) return@enqueue
            val document = repository.prepareAiItems(shot.id).single()
            // A failed check throws inside the queue, and the user sees the generic retention
            // toast.
            check(value = document.conflicts.isEmpty()) { "Choose the conflicting values first." }
            val itemId = document.item.id
            // A new correction is begun only when none exists; otherwise the existing one is
            // reopened.
            if (!document.hasCorrection) {
                val fields = shotFields(document, shot)
                // The shot's current fields and crop are retained first, so the correction starts
                // from what the user sees.
                repository.retainBatchItem(handle, shot.id, fields, shotCrop(shot), sessionModel.serialize())
                val types = repository.getTypes()
                _uiState.update { it.copy(types = types) }
                // Prefer the requested kind, then the shot's own type, then the first known type.
                val target = types.find { type -> type.id == (kind ?: shot.typeId) } ?: types.firstOrNull() ?: error("Required value was null.")
                repository.beginAddCorrection(itemId, target.id)
            }
            // The correction shot id is saved before the correction is loaded, so a restored
            // process can reopen it.
            recovery.retainCorrection(shot.id)
            restoreCorrection(shot.id)
            refreshReview()
            publish()
        }
    }

    /**
     * When the item no longer has a correction, both the saved correction id and the correction in
     * the UI are cleared.
     */
    private suspend fun restoreCorrection(shotId: String) {
        val shot = sessionModel.snapshot().openShot ?: return
        if (shot.id != shotId || shot.status != ShotStatus.Ready) return
        val document = repository.prepareAiItems(shot.id).single()
        if (!document.hasCorrection) {
            recovery.retainCorrection(null)
            _uiState.update { it.copy(correction = null) }
            return
        }
        val snapshot = repository.addCorrection(document.item.id)
        _uiState.update { it.copy(correction = snapshot) }
    }

    /**
     * Returns the item id only when the review belongs to shotId, shotId is the open shot, and the
     * loaded correction is for that same item. Otherwise it returns null, and correction actions
     * do nothing.
     */
    private fun correctionItem(shotId: String): String? = _uiState.value.review
        ?.takeIf { current ->
            current.shotId == shotId && sessionModel.snapshot().openId == shotId
        }?.itemId?.takeIf { itemId -> _uiState.value.correction?.itemId == itemId }

    fun correctionKind(shotId: String, kind: String) {
        changeCorrection(shotId = shotId, action = "reviewKind") { id ->
            repository.chooseAddCorrectionKind(id, kind)
        }
    }

    fun correctionMapping(shotId: String, mapping: AddCorrectionMapping) {
        changeCorrection(shotId = shotId, action = "reviewMapping") { id ->
            repository.changeAddCorrectionMapping(id, mapping)
        }
    }

    fun correctionLocation(shotId: String, parentId: String?) {
        changeCorrection(shotId = shotId, action = "reviewLocation") { id ->
            repository.changeAddCorrectionLocation(id, parentId)
        }
    }

    // Runs a change on the item under correction, then restores the correction state.
    private fun changeCorrection(
        shotId: String,
        action: String,
        change: suspend (itemId: String) -> Unit,
    ) = enqueue(action) {
        // The change runs on the repository item, and the correction and review are then reloaded
        // so the panel shows the result.
        val itemId = correctionItem(shotId) ?: return@enqueue
        change(itemId)
        restoreCorrection(shotId)
        refreshReview()
    }

    fun applyCorrection(shotId: String) = enqueue("applyKindReview") {
        val itemId = correctionItem(shotId) ?: return@enqueue
        val correction = repository.addCorrection(itemId)
        val item = correction.proposedItem
        val destinationId = item.fileIn
        // single() throws unless exactly one destination matches the proposed fileIn.
        val destination = correction.destinations.single { it.id == destinationId }
        // Without a path the place is named after the current inventory.
        val place = destination.path.joinToString(" / ")
            .ifEmpty { repository.currentInventory().name }
        // The proposed fields and place are applied to a copy. The copy is retained through
        // applyBatchCorrection before it replaces the live session, so a failure leaves the live
        // session unchanged.
        val next = BatchFilingSession.restore(sessionModel.serialize())
        next.apply(BatchAction.EditReady(shotId, item.name, item.kindId, item.description))
        next.apply(BatchAction.SetPlace(shotId, destinationId, place))
        repository.applyBatchCorrection(handle, shotId, next.serialize())
        sessionModel = next
        // This clears the review, and refreshReview then rebuilds it from the updated item.
        finishCorrection()
        refreshReview()
        publish()
    }

    /**
     * cancel = true cancels the repository correction. false only closes the panel, so the item
     * keeps hasCorrection and a later reviewKind reopens it without calling beginAddCorrection.
     */
    fun closeCorrection(shotId: String, cancel: Boolean = false) =
        enqueue(if (cancel) "cancelKindReview" else "closeKindReview") {
            val itemId = correctionItem(shotId) ?: return@enqueue
            if (cancel) repository.cancelAddCorrection(itemId)
            finishCorrection()
            refreshReview()
            publish()
        }

    private fun finishCorrection() {
        recovery.retainCorrection(null)
        _uiState.update {
            it.copy(
                review = null,
                correction = null,
            )
        }
    }

    /**
     * Resolves one conflicting field on the open shot's item, then reloads the review so the list
     * of conflicts shrinks.
     */
    fun chooseFact(shotId: String, label: String, selectedId: String) =
        enqueue("chooseFact") {
            if (hasOpenReview()) return@enqueue
            // Only the review of the open shot is resolved.
            val review = _uiState.value.review.takeIf { it?.shotId == shotId }
                ?.takeIf { sessionModel.snapshot().openId == shotId }
                ?: return@enqueue
            repository.resolveAddConflict(review.itemId, label, selectedId)
            refreshReview()
        }

    fun editDetails(shotId: String) = enqueue("editDetails") {
        if (hasOpenReview()) return@enqueue
        // No detail editing while a correction is in progress.
        if (_uiState.value.review?.correcting == true) return@enqueue
        flush()
        val shot = sessionModel.snapshot().openShot
            ?.takeIf { it.id == shotId && it.status == ShotStatus.Ready }
            ?: return@enqueue
        // checkNotNull throws when no review is loaded for this shot, and the failure surfaces as
        // the generic toast.
        val review = checkNotNull(_uiState.value.review?.takeIf { it.shotId == shotId })
        check(review.conflicts.isEmpty()) { "Choose the conflicting values first." }
        // If openAddEditor returns null, the block stops without changing anything.
        val opened = repository.openAddEditor(review.itemId) ?: return@enqueue
        // The shot's current name and description replace the values the editor opened with.
        val draft = opened.rename(shot.name).describe(shot.description)
        // The editor is kept for recovery before it is shown.
        recovery.retainEditor(shotId)
        _uiState.update {
            it.copy(
                editor = draft,
                correction = null,
            )
        }
        // This second flush saves the now-open editor through retainBatchEditor.
        flush()
    }

    /**
     * Reopens the editor for a Ready open shot during the load. The editor's name and description
     * are copied into the session, and the shot's typeId is kept.
     */
    private suspend fun restoreEditor(shotId: String) {
        val shot = sessionModel.snapshot().openShot ?: return
        if (shot.id != shotId || shot.status != ShotStatus.Ready) return
        val itemId = repository.prepareAiItems(shot.id).single().item.id
        val editor = repository.openAddEditor(itemId) ?: return
        sessionModel.apply(BatchAction.EditReady(shotId, editor.name, shot.typeId, editor.description))
        _uiState.update { current -> current.copy(editor = editor) }
    }

    /**
     * Changes for any item other than the open editor's item are ignored. The update is mirrored
     * into the session, and a failed editor save aborts the flush.
     */
    fun changeEditor(itemId: String, change: (ItemEditorDraft) -> ItemEditorDraft) =
        enqueue("detailsChanged") {
            val current = _uiState.value.editor ?: return@enqueue
            if (current.itemId != itemId) return@enqueue
            val shot = sessionModel.snapshot().openShot
            if (shot?.status != ShotStatus.Ready) return@enqueue
            val updated = change(current)
            _uiState.update { state -> state.copy(editor = updated) }
            sessionModel.apply(BatchAction.EditReady(shot.id, updated.name, shot.typeId, updated.description))
            publish()
            flush()
        }

    /**
     * The default itemId is read when the method is called; if it is null, nothing is closed.
     */
    fun closeEditor(itemId: String? = _uiState.value.editor?.itemId) =
        enqueue("closeEditor") {
            val current = _uiState.value.editor ?: return@enqueue
            if (current.itemId != itemId || itemId == null) return@enqueue
            // If saving the editor fails here, the close is aborted and the editor stays open.
            flush()
            repository.closeBatchEditor(handle, checkNotNull(sessionModel.snapshot().openId))
            recovery.retainEditor(null)
            _uiState.update { state -> state.copy(editor = null, editorError = null) }
            refreshReview()
        }

    fun retry(shotId: String? = sessionModel.snapshot().openId) =
        enqueue("retry") {
            val shot = openShot(shotId) ?: return@enqueue
            // Only a shot in Error can be retried.
            if (shot.status != ShotStatus.Error) return@enqueue
            try {
                change(BatchAction.Retry(shot.id))
                val session = repository.batchDraft(handle)
                val hasPhoto = session.containsShot(shot.id)
                // Capture the photo again when the retained draft no longer holds this shot.
                if (!hasPhoto) {
                    repository.captureBatchShot(
                        handle,
                        shot.id,
                        shot.photo,
                        sessionModel.serialize(),
                    )
                }
                // retry is true only when the draft still held this shot, meaning the photo did
                // not have to be captured again.
                analyze(shot.id, retry = hasPhoto)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The shot is marked failed again, and the rethrow lets enqueue show the toast.
                sessionModel.apply(
                    BatchAction.AnalysisFailed(
                        shot.id,
                        "Couldn't prepare this retry. The Shot is retained; try again.",
                    ),
                )
                publish()
                throw error
            }
        }

    /**
     * Drops the shot only if it is still the last live shot when the block runs, the phase is
     * still Camera, and no review is open.
     */
    fun dropLast(shotId: String? = sessionModel.snapshot().lastLive?.id) =
        enqueue("dropLast") {
            val snapshot = sessionModel.snapshot()
            if (snapshot.phase != BatchPhase.Camera || hasOpenReview()) return@enqueue
            val last = snapshot.lastLive ?: return@enqueue
            if (last.id == shotId) discardShots(BatchAction.DropLast, listOf(last.id))
        }

    fun discard(shotId: String) {
        enqueue("discard") {
            val open = sessionModel.snapshot().openShot ?: return@enqueue
            if (open.id != shotId || hasOpenReview()) return@enqueue
            discardShots(BatchAction.Discard(open.id), listOf(open.id))
        }
    }

    fun discardRemaining() {
        enqueue("discardRemaining") {
            if (hasOpenReview()) return@enqueue
            val snapshot = sessionModel.snapshot()
            // This is allowed only while the session is waiting for leave confirmation, and it
            // drops every shot in the work list.
            if (!snapshot.pendingLeaveConfirm) return@enqueue
            discardShots(BatchAction.DiscardRemaining, snapshot.workList.map { it.id })
        }
    }

    private suspend fun discardShots(action: BatchAction, ids: List<String>) {
        // The discard is tried on a copy, and the copy replaces the live session only after the
        // repository accepts it.
        val candidate = BatchFilingSession.restore(sessionModel.serialize())
        candidate.apply(action)
        if (waitingForCapture(candidate)) return
        val retained = repository.batchDraft(handle)
        // Keeps only the ids that the action actually marks Discarded and that the repository
        // lists as Retained.
        val priorStates = ids.filter { id ->
            candidate.snapshot().shots.first { it.id == id }.status == ShotStatus.Discarded &&
                retained.shots[id] == RetainedBatchShotStatus.Retained
        }
        var cancelled = 0
        for (shot in priorStates) {
            // Shots that have no item handles are skipped.
            val itemHandles = repository.aiDraft(shot).itemHandles ?: continue
            // Every auto-created add draft that is still unresolved counts as a cancelled add.
            cancelled += itemHandles.count { !repository.addDraft(it).isResolved }
        }
        // Live shots that are not yet retained are passed together with their photo files.
        val piecesToDiscard = candidate.snapshot().shots
            .filter { it.status != ShotStatus.Discarded && !retained.containsShot(it.id) }
            .associate { it.id to it.photo }
        repository.discardBatchShots(
            handle,
            priorStates,
            candidate.serialize(),
            piecesToDiscard
        )
        // One ADD_CANCELLED event is sent per unresolved add draft, only after discardBatchShots
        // succeeds. For example, two drafts with one resolved send one event.
        repeat(cancelled) {
            telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_CANCELLED))
        }
        // Keep the first eight fields and clear the ninth one.
        _uiState.update {
            it.copy(
                it.component1(),
                it.component2(),
                it.component3(),
                it.component4(),
                it.component5(),
                it.component6(),
                it.component7(),
                it.component8(),
                null
            )
        }
        // If the discard leaves the session ready to leave, the batch is finished instead of
        // simply installing the candidate.
        if (candidate.snapshot().shouldLeave) {
            finish(candidate)
            return
        }
        sessionModel = candidate
        publish()
    }

    /**
     * Launches analysis in the background, outside the queue and its shouldLeave check.
     */
    private fun analyze(shot: String, retry: Boolean = false) {
        viewModelScope.launch {
            analyzeShot(retry, shot)
        }
    }

    fun approve(shotId: String? = sessionModel.snapshot().openId) {
        enqueue("approve") {
            if (hasOpenReview()) return@enqueue
            flush()
            val shot = openShot(shotId) ?: return@enqueue
            if (shot.status != ShotStatus.Ready) return@enqueue
            val draft = repository.prepareAiItems(shot.id).single()
            // An item that is already saved only has its status reconciled, retained and
            // published.
            if (draft.isSaved) return@enqueue recover(shot.id).also { flush(); publish() }
            if (draft.conflicts.isNotEmpty()) error("Choose the conflicting values first.")
            val fields = shotFields(draft, shot); val cropBox = shotCrop(shot)
            // Approve is applied before the item is retained, so the UI shows the save at once. If
            // retaining fails, recover rebuilds the status from the retained AI draft.
            sessionModel.apply(BatchAction.Approve(shot.id))
            publish()
            try { repository.retainBatchItem(handle, shot.id, fields, cropBox, sessionModel.serialize()) }
            catch (cause: CancellationException) { throw cause }
            catch (e: Exception) { recover(shot.id); publish(); flush(); return@enqueue }
            // approveShot runs outside the queue, so later actions can proceed while it runs.
            viewModelScope.launch { approveShot(shot, draft) }
        }
    }

    /**
     * Brings one shot's session status in line with its retained AI draft and prepared item. Shots
     * that are unknown or Discarded are left alone.
     */
    internal suspend fun recover(shotId: String) {
        val shot = sessionModel.snapshot().shots.firstOrNull { it.id == shotId } ?: return
        if (shot.status == ShotStatus.Discarded) return
        // If the draft cannot be read, the shot is marked failed, and the user is told to retry
        // before leaving.
        val draft = try { repository.aiDraft(shotId) } catch (cause: CancellationException) { throw cause }
        catch (e: Exception) { sessionModel.apply(BatchAction.AnalysisFailed(shotId, "Couldn't retain this Shot. Retry before leaving.")); return }
        if (draft.status != RetainedAnalysisStatus.Ready) { sessionModel.apply(BatchAction.AnalysisFailed(shotId, "The Shot is retained. Retry identification when you're ready.")); return }
        val item = repository.prepareAiItems(shotId).firstOrNull()
        // ADD_STARTED is sent when a prepared item exists but the draft's hasPreparedItems is
        // false.
        if (!draft.hasPreparedItems && item != null) telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_STARTED))
        // The status checked here is the one read at the start of the method. Only Looking and
        // Error shots receive a suggestion, and an Error shot is moved back with Retry first.
        if (shot.status in setOf(ShotStatus.Looking, ShotStatus.Error)) {
            if (shot.status == ShotStatus.Error) sessionModel.apply(BatchAction.Retry(shotId))
            val suggestion = if (item == null) null else run {
                // Filed under a place: show its path, or a notice if the place is gone; otherwise the current inventory.
                val node = item.item.fileIn?.let { id -> repository.retainedStartingPlace(id)?.let { _ -> repository.getItemPath(id).joinToString(" / ") { it.name } } ?: "Location no longer available" } ?: repository.currentInventory().name
                // The analysis bounds are passed in left, top, right, bottom order.
                val box = item.analysisOrigin?.let { CropBox.fromModelBbox(listOf(it.left, it.top, it.right, it.bottom)) }
                BatchSuggestion(item.item.name, item.item.kindId, item.item.description, item.item.fileIn, node, null, box)
            }
            sessionModel.apply(BatchAction.AnalysisReady(shotId, listOfNotNull(suggestion)))
        }
        if (item != null) {
            // The current status is read again because AnalysisReady may have changed it. A Ready
            // shot is approved before SaveSucceeded is applied.
            if (item.isSaved) { if (sessionModel.snapshot().shots.first { it.id == shotId }.status == ShotStatus.Ready) sessionModel.apply(BatchAction.Approve(shotId)); sessionModel.apply(BatchAction.SaveSucceeded(shotId)) }
            else if (shot.status == ShotStatus.Saving) sessionModel.apply(BatchAction.SaveFailed(shotId, item.error ?: "This Item is retained. Try Approve again."))
        }
        if (sessionModel.snapshot().openId == shotId) refreshReview()
    }

    /** The add-item draft fields for one shot. */
    private fun shotFields(draft: RetainedAddDraft, shot: BatchShot): AddItemFields =
        draft.item.fields.copy(
            name = shot.name,
            description = shot.description,
            kindId = shot.typeId,
            fileIn = shot.parentId,
        )

    /** The crop box for one shot, defaulting to the whole photo. */
    private fun shotCrop(shot: BatchShot): CropBox = shot.box ?: CropBox.WHOLE

    /**
     * Builds the filing-location list for the parent picker: the inventory
     * root first, then a depth-first walk of the items.
     *
     * Allowed-child rules are cached per type, so they are fetched once per
     * distinct type in the tree rather than once per node.
     */
    private suspend fun loadParents() {
        try {
            val labels = repository.getTypes().associate { it.id to it.label }
            val allowedByType = mutableMapOf<String, Set<String>>()
            /** Best-effort allowed-child lookup; falls back to an empty set. */
            suspend fun allowedChildren(typeId: String): Set<String> =
                allowedByType.getOrPut(typeId) {
                    try {
                        repository.getAllowedChildren(typeId).map { it.id }.toSet()
                    } catch (error: Exception) {
                        session.action("batchAdd.parentRulesUnavailable")
                        emptySet()
                    }
                }
            val candidates = mutableListOf<ParentCandidate>()
            val inventory = repository.currentInventory()
            val rootAllowed = try {
                repository.getAllowedAtRoot().map { it.id }.toSet()
            } catch (error: Exception) {
                session.action("batchAdd.rootRulesUnavailable")
                emptySet()
            }
            // The inventory root comes first, with a null id and depth 0.
            candidates += ParentCandidate(
                id = null,
                name = inventory.name,
                typeLabel = "",
                path = inventory.name,
                depth = 0,
                allowedChildTypeIds = rootAllowed,
            )

            // Walks the tree depth-first. For example, a top-level Garage becomes "Garage" at
            // depth 1, and its child Shelf becomes "Garage / Shelf" at depth 2.
            suspend fun walk(parent: String?, prefix: String, depth: Int) {
                for (node in repository.getItems(parent)) {
                    val path = if (prefix.isBlank()) node.name else "$prefix / ${node.name}"
                    candidates += ParentCandidate(
                        id = node.id,
                        name = node.name,
                        typeLabel = labels[node.typeId] ?: node.typeId,
                        path = path,
                        depth = depth,
                        allowedChildTypeIds = allowedChildren(node.typeId),
                    )
                    walk(node.id, path, depth + 1)
                }
            }

            walk(parent = null, prefix = "", depth = 1)
            // Parents are published only after the whole walk. If any getItems call fails, the
            // partial list is discarded and only the error is set.
            _uiState.update { it.copy(parents = candidates) }
        } catch (error: Exception) {
            _uiState.update {
                it.copy(error = "Couldn't load filing locations. Reopen Batch to retry.")
            }
        }
    }
}
