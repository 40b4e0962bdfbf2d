/*
 * Holds the preset library screen's data: personal presets, locations, sync conflicts, an
 * in-progress draft, the last sync report, and busy and error flags.
 */
package com.norsarix.app.ui.setups

import com.norsarix.app.data.repository.PersonalPreset
import com.norsarix.app.data.repository.PresetConflict
import com.norsarix.app.data.repository.PresetDraft
import com.norsarix.app.data.repository.PresetLocation
import com.norsarix.sync.PresetSyncReport

/**
 * Every field has a default, so the starting state is an empty library with no draft, report or
 * error.
 */
data class PresetLibraryState(
    val presets: List<PersonalPreset> = emptyList(),
    val locations: List<PresetLocation> = emptyList(),
    val conflicts: List<PresetConflict> = emptyList(),
    val draft: PresetDraft? = null,
    val inventoryName: String? = null,
    val report: PresetSyncReport? = null,
    val busy: Boolean = false,
    val error: String? = null
)
