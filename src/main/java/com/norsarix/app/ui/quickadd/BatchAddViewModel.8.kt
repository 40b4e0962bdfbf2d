package com.norsarix.app.ui.quickadd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.ai.RetainedBatchShotStatus
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsFunnelStep
import com.norsarix.app.telemetry.ClientTelemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BatchAddViewModel(
    private val telemetry: ClientTelemetry,
    private val repository: InventorRepository,
    private val handle: String
) : ViewModel() {
    private val _uiState = MutableStateFlow(BatchAddUiState())

    private lateinit var sessionModel: BatchFilingSession

    fun discard(shotId: String) {
        enqueue("discard") {
            val open = sessionModel.snapshot().openShot ?: return@enqueue
            // A stale shot id or an open review makes this a no-op.
            if (open.id != shotId || hasOpenReview()) return@enqueue
            discardShots(BatchAction.Discard(open.id), listOf(open.id))
        }
    }

    fun discardRemaining() {
        enqueue("discardRemaining") {
            if (hasOpenReview()) return@enqueue
            val snapshot = sessionModel.snapshot()
            // The whole work list is discarded only once the leave confirmation is pending.
            if (!snapshot.pendingLeaveConfirm) return@enqueue
            discardShots(BatchAction.DiscardRemaining, snapshot.workList.map { it.id })
        }
    }

    private suspend fun discardShots(action: BatchAction, ids: List<String>) {
        // A copy restored from the serialized session takes the action, so sessionModel stays
        // unchanged on an early return or if the repository call throws.
        val candidate = BatchFilingSession.restore(sessionModel.serialize())
        candidate.apply(action)
        if (waitingForCapture(candidate)) return
        val retained = repository.batchDraft(handle)
        // Only shots this action moved to Discarded that the stored draft still marks Retained.
        val priorStates = ids.filter { id ->
            candidate.snapshot().shots.first { it.id == id }.status == ShotStatus.Discarded &&
                retained.shots[id] == RetainedBatchShotStatus.Retained
        }
        var cancelled = 0
        for (shot in priorStates) {
            // Shots without item handles add nothing to the count.
            val itemHandles = repository.aiDraft(shot).itemHandles ?: continue
            // Every auto-created add draft that is still unresolved counts as a cancelled add.
            cancelled += itemHandles.count { !repository.addDraft(it).isResolved }
        }
        // Photos of kept shots the stored draft does not hold, keyed by shot id.
        val piecesToDiscard = candidate.snapshot().shots
            .filter { it.status != ShotStatus.Discarded && !retained.containsShot(it.id) }
            .associate { it.id to it.photo }
        repository.discardBatchShots(
            handle,
            priorStates,
            candidate.serialize(),
            piecesToDiscard
        )
        // One funnel event per unresolved add draft, sent only after the discard is stored; zero
        // sends none.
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
        // A session that should end finishes with the candidate, and sessionModel is never
        // replaced.
        if (candidate.snapshot().shouldLeave) {
            finish(candidate)
            return
        }
        sessionModel = candidate
        publish()
    }

    private fun analyze(shot: String, retry: Boolean = false) {
        viewModelScope.launch {
            runAnalysis(retry, this@BatchAddViewModel, shot)
        }
    }
}
