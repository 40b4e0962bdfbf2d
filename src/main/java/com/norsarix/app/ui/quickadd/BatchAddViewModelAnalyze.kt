package com.norsarix.app.ui.quickadd

import com.norsarix.app.batch.BatchAction

import java.util.concurrent.CancellationException

internal suspend fun BatchAddViewModel.analyzeShot(retry: Boolean, shot: String) {
    try {
        if (retry) repository.retryBatchShot(handle, shot) else repository.analyzeAiDraft(shot)
        // The result is applied through the queue rather than inline.
        enqueue("analysisReady") { recover(shot); flush(); publish() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure marks the shot as failed; its photo stays for a retry.
        enqueue("analysisFailed") { change(BatchAction.AnalysisFailed(shot, "Couldn't identify this Shot. Its Photo is retained; try again.")) }
    }
}
