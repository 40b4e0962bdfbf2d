/*
 * Carries a sync phase with pending and conflict counts, both defaulting to zero.
 */
package com.norsarix.sync

data class PresetSyncReport(
    val phase: PresetSyncPhase,
    val pending: Int = 0,
    val conflicts: Int = 0,
)
