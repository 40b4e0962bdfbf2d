package com.norsarix.app.data.model

import com.norsarix.reconciliation.Setup
import com.norsarix.storage.PresetScope

// One preset of the catalog: a starter entry, or a personal preset with its Setup and library.
data class SetupPreset(
    val id: String,
    val version: Long,
    val label: String,
    val kinds: List<PresetKind>,
    val nativeSetup: Setup?,
    val libraryScope: PresetScope?,
)
