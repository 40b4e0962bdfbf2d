package com.norsarix.reconciliation

/** What a preset holds: its name and its Setup. */
data class PresetContent(
    val name: String,
    val setup: Setup,
)
