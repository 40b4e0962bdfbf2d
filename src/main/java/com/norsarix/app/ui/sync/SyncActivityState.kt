/*
 * Holds sync activity state for the UI. Every field has a default, so SyncActivityState() starts
 * empty, with no inventory, checkpoint, phase or error, and with busy and cloud off.
 */
package com.norsarix.app.ui.sync

import com.norsarix.app.ui.correction.CorrectionInventory
import com.norsarix.sync.SyncPhase

data class SyncActivityState(
    val inventory: CorrectionInventory? = null,
    val checkpoint: SyncCheckpoint? = null,
    val activity: List<SyncActivityNotice> = emptyList(),
    val drafts: List<SyncReplacementDraft> = emptyList(),
    val cloud: Boolean = false,
    val phase: SyncPhase? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
