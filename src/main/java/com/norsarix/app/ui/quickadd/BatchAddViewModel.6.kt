package com.norsarix.app.ui.quickadd

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.norsarix.app.ai.openAddEditor
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.data.repository.InventorRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class BatchAddViewModel(
    internal val repository: InventorRepository,
    savedState: SavedStateHandle,
    internal val handle: String,
) : ViewModel() {

    private val recovery = BatchAddSavedState(savedState)
    internal var sessionModel = BatchFilingSession()
    private val _uiState = MutableStateFlow(BatchAddUiState())

    // Runs a change on the item under correction, then restores the correction state.
    private fun changeCorrection(
        shotId: String,
        action: String,
        change: suspend (itemId: String) -> Unit,
    ) = enqueue(action) {
        // With no item under correction, the change is skipped and the state is left as it is.
        val itemId = correctionItem(shotId) ?: return@enqueue
        change(itemId)
        restoreCorrection(shotId)
        _uiState.update { it.copy(review = null) }
    }

    fun applyCorrection(shotId: String) = enqueue("applyKindReview") {
        val itemId = correctionItem(shotId) ?: return@enqueue
        val correction = repository.addCorrection(itemId)
        val item = correction.proposedItem
        val destinationId = item.fileIn
        // single throws unless exactly one destination has the proposed fileIn id.
        val destination = correction.destinations.single { it.id == destinationId }
        // Without a path the place is named after the current inventory.
        val place = destination.path.joinToString(" / ")
            .ifEmpty { repository.currentInventory().name }
        // The change is applied to a copy of the session. sessionModel is replaced only after
        // applyBatchCorrection returns, so a failure there leaves the current session unchanged.
        val next = BatchFilingSession.restore(sessionModel.serialize())
        next.apply(BatchAction.EditReady(shotId, item.name, item.kindId, item.description))
        next.apply(BatchAction.SetPlace(shotId, destinationId, place))
        repository.applyBatchCorrection(handle, shotId, next.serialize())
        sessionModel = next
        finishCorrection()
        refreshReview()
        publish()
    }

    fun closeCorrection(shotId: String, cancel: Boolean = false) =
        enqueue(if (cancel) "cancelKindReview" else "closeKindReview") {
            val itemId = correctionItem(shotId) ?: return@enqueue
            // Only a cancel discards the correction in the repository. A plain close just drops
            // the correction state.
            if (cancel) repository.cancelAddCorrection(itemId)
            finishCorrection()
            refreshReview()
            publish()
        }

    private fun finishCorrection() {
        // Clears the retained correction so that a restored state does not reopen it.
        recovery.retainCorrection(null)
        _uiState.update {
            it.copy(
                review = null,
                correction = null,
            )
        }
    }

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
        // Throws IllegalStateException when the published review belongs to a different shot than
        // the open one.
        val review = checkNotNull(_uiState.value.review?.takeIf { it.shotId == shotId })
        // The editor opens only once every conflict has been resolved through chooseFact.
        check(review.conflicts.isEmpty()) { "Choose the conflicting values first." }
        val opened = repository.openAddEditor(review.itemId)
        // The draft takes its name and description from the shot, not from the stored item.
        val draft = opened.rename(shot.name).describe(shot.description)
        // The editor is kept for recovery before it is shown.
        recovery.retainEditor(shotId)
        _uiState.update {
            it.copy(
                addEditor = draft,
                correctionActions = null,
            )
        }
        flush()
    }

}
