package com.norsarix.app.ui.quickadd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.ai.RetainedAnalysisStatus
import com.norsarix.app.batch.BatchAction
import com.norsarix.app.batch.BatchFilingSession
import com.norsarix.app.batch.BatchSuggestion
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsFunnelStep
import com.norsarix.app.telemetry.ClientTelemetry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class BatchAddViewModel(
    private val handle: String,
    private val repository: InventorRepository,
    private var sessionModel: BatchFilingSession,
    private val telemetry: ClientTelemetry,
) : ViewModel() {

    fun approve(shotId: String? = sessionModel.snapshot().openId) {
        enqueue("approve") {
            if (hasOpenReview()) return@enqueue
            flush()
            val shot = openShot(shotId) ?: return@enqueue
            if (shot.status != ShotStatus.Ready) return@enqueue
            // single() throws unless exactly one prepared item exists for the Shot.
            val draft = repository.prepareAiItems(shot.id).single()
            // An already saved draft is only reconciled, never saved a second time.
            if (draft.isSaved) return@enqueue recover(shot.id).also { flush(); publish() }
            if (draft.conflicts.isNotEmpty()) error("Choose the conflicting values first.")
            val fields = shotFields(draft, shot); val cropBox = shotCrop(shot)
            // Approve is applied and published before the save call, so the Shot shows as saving
            // while the repository works.
            sessionModel.apply(BatchAction.Approve(shot.id))
            publish()
            // CancellationException is rethrown so cancelling the coroutine still stops it. Any
            // other failure reconciles the Shot from the repository instead of leaving it stuck in
            // Saving.
            try { repository.retainBatchItem(handle, shot.id, fields, cropBox, sessionModel.serialize()) }
            catch (cause: CancellationException) { throw cause }
            catch (e: Exception) { recover(shot.id); publish(); flush(); return@enqueue }
            viewModelScope.launch { recover(shot.id); publish() }
        }
    }

    private suspend fun recover(shotId: String) {
        val shot = sessionModel.snapshot().shots.firstOrNull { it.id == shotId } ?: return
        // Discarded Shots are left alone, so a late result cannot bring them back.
        if (shot.status == ShotStatus.Discarded) return
        val draft = try { repository.aiDraft(shotId) } catch (cause: CancellationException) { throw cause }
        catch (e: Exception) { sessionModel.apply(BatchAction.AnalysisFailed(shotId, "Couldn't retain this Shot. Retry before leaving.")); return }
        if (draft.status != RetainedAnalysisStatus.Ready) { sessionModel.apply(BatchAction.AnalysisFailed(shotId, "The Shot is retained. Retry identification when you're ready.")); return }
        val item = repository.prepareAiItems(shotId).firstOrNull()
        // ADD_STARTED is sent only the first time an item is prepared for the draft.
        if (!draft.hasPreparedItems && item != null) telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_STARTED))
        if (shot.status in setOf(ShotStatus.Looking, ShotStatus.Error)) {
            if (shot.status == ShotStatus.Error) sessionModel.apply(BatchAction.Retry(shotId))
            val suggestion = if (item == null) null else run {
                // Filed under a place: show its path, or a notice if the place is gone; otherwise the current inventory.
                val node = item.item.fileIn?.let { id -> repository.retainedStartingPlace(id)?.let { _ -> repository.getItemPath(id).joinToString(" / ") { it.name } } ?: "Location no longer available" } ?: repository.currentInventory().name
                val box = item.analysisOrigin?.let { CropBox.fromModelBbox(listOf(it.left, it.top, it.right, it.bottom)) }
                BatchSuggestion(item.item.name, item.item.kindId, item.item.description, item.item.fileIn, node, null, box)
            }
            sessionModel.apply(BatchAction.AnalysisReady(shotId, listOfNotNull(suggestion)))
        }
        if (item != null) {
            // A Shot still Ready is approved first, so SaveSucceeded always follows an Approve, as
            // in the normal path.
            if (item.isSaved) { if (sessionModel.snapshot().shots.first { it.id == shotId }.status == ShotStatus.Ready) sessionModel.apply(BatchAction.Approve(shotId)); sessionModel.apply(BatchAction.SaveSucceeded(shotId)) }
            else if (shot.status == ShotStatus.Saving) sessionModel.apply(BatchAction.SaveFailed(shotId, item.error ?: "This Item is retained. Try Approve again."))
        }
        // The review is refreshed only when this Shot is the open one.
        if (sessionModel.snapshot().openId == shotId) refreshReview()
    }
}
