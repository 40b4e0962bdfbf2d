package com.norsarix.storage

import com.norsarix.reconciliation.PresetReceipt
import com.norsarix.reconciliation.PresetRequest

/** A cloud preset save in conflict; received is true when the cloud sent the conflict. */
data class PresetConflictEntry(
    val request: PresetRequest,
    val conflict: PresetReceipt.Conflict,
    val received: Boolean,
)
