package com.norsarix.app.session

import com.norsarix.app.batch.BatchPhase

/**
 * The AI Batch Lookup screen's state in comparable terms: the [phase], and the queue tallied
 * by status (`live`, `looking`, `ready`, `error`, `saving`, `saved`); the open shot; the
 * [pendingLeaveConfirm] gate; whether a shot is present and whether the box is whole.
 */
data class BatchObservation(
    val parentId: String?,
    val phase: BatchPhase,
    val liveCount: Int,
    val lookingCount: Int,
    val readyCount: Int,
    val errorCount: Int,
    val savingCount: Int,
    val openShotId: String?,
    val savedCount: Int,
    val pendingLeaveConfirm: Boolean,
    val shotPresent: Boolean,
    val boxWhole: Boolean,
)
