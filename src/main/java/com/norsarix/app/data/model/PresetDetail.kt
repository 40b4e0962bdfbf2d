package com.norsarix.app.data.model

// One field of a preset kind: the control to render, its options and its units.
data class PresetDetail(
    val key: String,
    val label: String,
    val control: PresetControl,
    val options: List<String>,
    val unit: String?,
    val compatibleUnits: List<String>,
    val datePrecisions: List<PresetDatePrecision>,
    val recommended: Boolean? = null,
)
