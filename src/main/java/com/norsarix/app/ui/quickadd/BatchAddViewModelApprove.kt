/*
 * Saves one batch shot, then queues a "saveFinished" step that rereads the shot's draft, logs an
 * add-confirmed funnel event when the draft reports saved, and recovers and republishes that shot.
 */
package com.norsarix.app.ui.quickadd

import com.norsarix.app.ai.RetainedAddDraft
import com.norsarix.app.batch.BatchShot
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsFunnelStep

import java.util.concurrent.CancellationException

internal suspend fun BatchAddViewModel.approveShot(shot: BatchShot, draft: RetainedAddDraft) {
    try {
        repository.saveBatchShot(handle, shot.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed save is not reported here; the shot is still refreshed below.
    }
    enqueue("saveFinished") {
        // Nothing is refreshed once the session snapshot says to leave.
        if (sessionModel.snapshot().shouldLeave) return@enqueue
        val saved = repository.addDraft(draft.item.id)
        if (saved.isSaved) telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.ADD_CONFIRMED))
        recover(shot.id)
        publish()
        flush()
    }
}
