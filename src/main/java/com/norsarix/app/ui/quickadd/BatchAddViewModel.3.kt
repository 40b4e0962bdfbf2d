package com.norsarix.app.ui.quickadd

import androidx.lifecycle.ViewModel
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.session.session
import com.norsarix.storage.Store
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class BatchAddViewModel(
    internal val repository: InventorRepository,
    internal val handle: String,
) : ViewModel() {
    internal lateinit var sessionModel: BatchFilingSession
    private val _uiState = MutableStateFlow(BatchAddUiState())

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
        // Work on a copy so the live session is replaced only after the Shot is stored; a failed
        // write leaves sessionModel untouched.
        val candidate = BatchFilingSession.restore(sessionModel.serialize())
        candidate.apply(BatchAction.Capture(shot, file))
        // The Capture action can decline the Shot; nothing is stored then, and the finally block
        // still lowers the in-flight count.
        if (candidate.snapshot().shots.none { it.id == shot }) return
        try {
            val serialized = candidate.serialize()
            repository.captureBatchShot(handle, shot, file, serialized)
            sessionModel = candidate
            publish()
            analyze(shot)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Record the failure on the Shot before rethrowing.
            candidate.apply(
                BatchAction.AnalysisFailed(shot, "Couldn't retain this Shot. Retry before leaving."),
            )
            // The Shot is kept in the session with its failure message even though the repository
            // write failed.
            sessionModel = candidate
            publish()
            throw IllegalStateException("Shot retention failed")
        }
    }

    private fun captureFinished() {
        // Clamped at zero so an extra finish call cannot push the count negative.
        _uiState.update { it.copy(capturesInFlight = (it.capturesInFlight - 1).coerceAtLeast(0)) }
    }

    fun onCaptureFailed() {
        session.action("batchAdd.captureFailed")
        captureFinished()
        _uiState.update { it.copy(toast = "Couldn't take that photo. Try again.") }
    }

    fun consumeToast() = _uiState.update { it.copy(toast = null) }

    fun retryRetention() = enqueue("retryRetention") {
        flush()
    }

    private fun hasOpenReview(): Boolean =
        _uiState.value.let { it.editor != null || it.correction != null }

    fun open(shotId: String) = enqueue("open") {
        if (hasOpenReview()) return@enqueue
        flush()
        change(BatchAction.Open(shotId))
        refreshReview()
    }

    fun addPhotos() = enqueue("addPhotos") {
        if (hasOpenReview()) return@enqueue
        flush()
        change(BatchAction.AddPhotos)
    }

    fun stay() = enqueue("stay") {
        if (!hasOpenReview()) {
            change(BatchAction.Stay)
        }
    }

    fun back() = enqueue("back") {
        if (hasOpenReview()) return@enqueue
        flush()
        // Back is tried on a copy first to decide between waiting, leaving and staying; only the
        // staying path applies it to the live session.
        val candidate = BatchFilingSession.restore(sessionModel.serialize())
        candidate.apply(BatchAction.Back)
        if (waitingForCapture(candidate)) return@enqueue
        if (candidate.snapshot().shouldLeave) {
            finish(candidate)
        } else {
            change(BatchAction.Back)
        }
    }
}
