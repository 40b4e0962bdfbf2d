package com.norsarix.app.ui.quickadd

import androidx.lifecycle.ViewModel
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.BatchShot
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.portrait.CropBox
import kotlinx.coroutines.flow.update

class BatchAddViewModel : ViewModel() {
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
            // Not leaving, so Done is applied to the live session itself rather than adopting the
            // candidate.
            change(BatchAction.Done)
        }
    }

    /** Holds back leaving while a capture is still running and tells the user so. */
    private fun waitingForCapture(candidate: BatchFilingSession): Boolean {
        // Only a Done that would leave is held back; other Done steps go ahead while captures run.
        if (candidate.snapshot().shouldLeave && _uiState.value.capturesInFlight != 0) {
            _uiState.update { it.copy(message = "Finishing that Photo. Try again in a moment.") }
            return true
        }
        return false
    }

    private suspend fun finish(candidate: BatchFilingSession) {
        finishing = true
        try {
            repository.finishBatchDraft(handle)
            recovery.retainHandle(null)
            // The candidate replaces the live session only after the draft is finished and its
            // handle cleared, so if either throws, the old session stays.
            sessionModel = candidate
            publish()
        } finally {
            // Cleared even when finishing fails.
            finishing = false
        }
    }

    /** The open shot, if it is [shotId] and no review or correction is in the way. */
    private fun openShot(shotId: String?): BatchShot? =
        sessionModel.snapshot().openShot?.takeIf {
            it.id == shotId && !hasOpenReview() && _uiState.value.review?.correcting != true
        }

    /**
     * The default id is read when this is called, not when the queued job runs, so openShot drops
     * the crop if another shot has opened meanwhile.
     */
    fun setBox(box: CropBox, shotId: String? = sessionModel.snapshot().openId) =
        enqueue("setBox") { openShot(shotId)?.let { change(BatchAction.SetCrop(it.id, box)) } }

    fun changeName(name: String, shotId: String? = sessionModel.snapshot().openId) =
        edit("nameChanged", shotId) { it.copy(name = name) }

    fun changeKind(kind: String, shotId: String? = sessionModel.snapshot().openId) =
        reviewKind(shotId, kind)

    fun changeDescription(description: String, shotId: String? = sessionModel.snapshot().openId) =
        edit("descriptionChanged", shotId) { it.copy(description = description) }

    private fun edit(action: String, shotId: String?, transform: (BatchShot) -> BatchShot) =
        enqueue(action) {
            openShot(shotId)?.let(transform)?.let {
                change(BatchAction.EditReady(it.id, it.name, it.typeId, it.description))
            }
        }

    fun setPlace(parentId: String?, parentPath: String, shotId: String? = sessionModel.snapshot().openId) =
        enqueue("setPlace") { openShot(shotId)?.let { change(BatchAction.SetPlace(it.id, parentId, parentPath)) } }

    private suspend fun refreshReview() {
        val shot = sessionModel.snapshot().openShot ?: return
        if (shot.status != ShotStatus.Ready) return
        // single() fails unless exactly one prepared item comes back.
        val prepared = repository.prepareAiItems(shot.id).single()
        _uiState.update { it.copy(review = BatchItemReview(shot.id, prepared.item.id, prepared.conflicts, prepared.hasCorrection)) }
    }

}
