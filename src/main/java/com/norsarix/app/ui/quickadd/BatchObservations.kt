/*
 * Maps the UI state into a session BatchObservation: snapshot fields pass through unchanged, and
 * the portrait supplies a pending flag and its box wholeness.
 */
package com.norsarix.app.ui.quickadd

import com.norsarix.app.portrait.PortraitSnapshot
import com.norsarix.app.session.BatchObservation

/**
 * Arguments are positional, so reordering them silently shifts values between fields.
 */
internal fun BatchAddUiState.observation(): BatchObservation = BatchObservation(
    snapshot.startingPlaceId,
    snapshot.phase,
    snapshot.liveCount,
    snapshot.lookingCount,
    snapshot.readyCount,
    snapshot.errorCount,
    snapshot.savingCount,
    snapshot.openId,
    snapshot.savedCount,
    snapshot.pendingLeaveConfirm,
    portrait is PortraitSnapshot.Pending,
    // Without a pending portrait the box counts as whole.
    (portrait as? PortraitSnapshot.Pending)?.boxIsWhole ?: true
)
