package com.norsarix.app.ui.quickadd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.ai.AiAccessWorkflow
import com.norsarix.app.ai.retainBatchEditor
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.BatchPhase
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.portrait.InventoryPhotoInputs
import com.norsarix.app.portrait.PortraitSnapshot
import com.norsarix.app.session.session
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BatchAddViewModel internal constructor(
    internal val repository: InventorRepository,
    val aiAccess: AiAccessWorkflow,
    internal val handle: String,
    internal var sessionModel: BatchFilingSession,
) : ViewModel() {

    private var finishing = false

    val photoInputs: InventoryPhotoInputs get() = repository.photoInputs

    private val _uiState = MutableStateFlow(BatchAddUiState())
    val uiState: StateFlow<BatchAddUiState> = _uiState.asStateFlow()

    // Writes run one at a time; a queued write is skipped once the batch should be left.
    internal fun enqueue(action: String, block: suspend () -> Unit) {
        session.action("batchAdd.$action")
        _uiState.update { it.copy(pendingWrites = it.pendingWrites + 1) }
        // UNDISPATCHED runs the body at once up to the lock, so writes reach the Mutex in call
        // order and run in that order.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                queue.withLock {
                    if (!sessionModel.snapshot().shouldLeave) block()
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not reported to the user as a failed write.
                throw cancelled
            } catch (failure: Exception) {
                _uiState.update {
                    it.copy(
                        toast = "Couldn't retain this change. Try again.",
                        leaveMessage = "Couldn't retain this change. Retry before leaving.",
                    )
                }
            } finally {
                // Runs for failed and skipped writes too, so pendingWrites always drops back after
                // each enqueue.
                _uiState.update { it.copy(pendingWrites = it.pendingWrites - 1) }
            }
        }
    }

    private val queue = Mutex()

    // Saves the open editor, captures shots the retained draft lacks, then retains the snapshot.
    // With requireCompleteEditor, a failed editor save aborts the flush.
    private suspend fun flush(requireCompleteEditor: Boolean = true) {
        _uiState.value.editor?.let { editor ->
            val shotId = sessionModel.snapshot().openId ?: error("Required value was null.")
            val saveProgress = sessionModel.serialize()
            val errorMessage = retainBatchEditor(repository, handle, shotId, editor, saveProgress)
            _uiState.update { it.copy(error = errorMessage) }
            // With requireCompleteEditor false, the error is still shown but the shots and
            // snapshot are retained anyway.
            if (requireCompleteEditor && errorMessage != null) error(errorMessage)
        }
        val sessionExpected = repository.batchDraft(handle)
        val pendingPhotos = sessionModel.snapshot().shots
            .filter { it.status != ShotStatus.Discarded && !sessionExpected.containsShot(it.id) }
        pendingPhotos.forEach { shot ->
            repository.captureBatchShot(handle, shot.id, shot.photo, sessionModel.serialize())
        }
        repository.retainBatchSnapshot(handle, sessionModel.serialize())
        // Reached only when every step succeeded; a thrown step leaves the leave message that
        // enqueue set.
        _uiState.update { it.copy(leaveMessage = null) }
    }

    internal suspend fun change(action: BatchAction) {
        sessionModel.apply(action)
        // Publishes before flushing so the screen shows the change while the writes are still
        // running.
        publish()
        flush()
    }

    internal fun publish() {
        val snapshot = sessionModel.snapshot()
        // Only a Ready open shot with a box gets a pending portrait; anything else shows Empty.
        val openShot = snapshot.openShot?.takeIf { it.status == ShotStatus.Ready }
        val selection = openShot?.box
        _uiState.update { state ->
            val portrait = if (openShot != null && selection != null) {
                PortraitSnapshot.Pending(openShot.photo, selection, selection.isWhole())
            } else PortraitSnapshot.Empty
            // A review panel survives only while it belongs to the open shot; switching shots
            // closes it.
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

    fun onCaptureStarted(): Boolean {
        if (finishing || _uiState.value.loading) return false
        val snapshot = sessionModel.snapshot()
        if (snapshot.shouldLeave || snapshot.phase != BatchPhase.Camera) return false
        session.action("batchAdd.captureStarted")
        _uiState.update { it.copy(capturesInFlight = it.capturesInFlight + 1) }
        return true
    }

}
