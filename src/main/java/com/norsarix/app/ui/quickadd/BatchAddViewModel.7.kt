package com.norsarix.app.ui.quickadd

import androidx.lifecycle.ViewModel
import com.norsarix.app.ai.openAddEditor
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.BatchPhase
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.ui.editor.ItemEditorDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Every public action runs through enqueue under a label, so each block reads the session and UI
 * state as it stands when the block runs.
 */
class BatchAddViewModel(
    private val repository: InventorRepository,
    private val recovery: BatchAddSavedState,
    private val handle: String,
    private var sessionModel: BatchFilingSession,
    private val _uiState: MutableStateFlow<BatchAddUiState>,
) : ViewModel() {
    private suspend fun restoreEditor(shotId: String) {
        val shot = sessionModel.snapshot().openShot ?: return
        // A stale request is ignored if another shot is open now or this one is no longer Ready.
        if (shot.id != shotId || shot.status != ShotStatus.Ready) return
        // single() throws unless exactly one item is prepared for the shot.
        val itemId = repository.prepareAiItems(shot.id).single().item.id
        val editor = openAddEditor(repository, itemId)
        // Only the name and description come from the editor; the type stays the shot's own.
        sessionModel.apply(BatchAction.EditReady(shotId, editor.name, shot.typeId, editor.description))
        _uiState.update { current -> current.copy(editor = editor) }
    }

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
     * The default id is read at call time, so the block skips if the open editor changed before it
     * ran.
     */
    fun closeEditor(itemId: String? = _uiState.value.editor?.itemId) =
        enqueue("closeEditor") {
            val current = _uiState.value.editor ?: return@enqueue
            if (current.itemId != itemId || itemId == null) return@enqueue
            // Flush first so pending edits are written before the repository closes the editor.
            flush()
            repository.closeBatchEditor(handle, checkNotNull(sessionModel.snapshot().openId))
            recovery.retainEditor(null)
            _uiState.update { state -> state.copy(editor = null, editorError = null) }
            refreshReview()
        }

    fun retry(shotId: String? = sessionModel.snapshot().openId) =
        enqueue("retry") {
            val shot = openShot(shotId) ?: return@enqueue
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
                // retry is true only when the retained draft already held the shot.
                analyze(shot.id, retry = hasPhoto)
            } catch (error: CancellationException) {
                // Cancellation is rethrown without marking the shot failed.
                throw error
            } catch (error: Exception) {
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

    fun dropLast(shotId: String? = sessionModel.snapshot().lastLive?.id) =
        enqueue("dropLast") {
            val snapshot = sessionModel.snapshot()
            if (snapshot.phase != BatchPhase.Camera || hasOpenReview()) return@enqueue
            val last = snapshot.lastLive ?: return@enqueue
            // A shot captured after the call is never dropped; only the last live shot seen at
            // call time is.
            if (last.id == shotId) discardShots(BatchAction.DropLast, listOf(last.id))
        }

}
