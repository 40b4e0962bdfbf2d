package com.norsarix.app.data.model

// One entry of the preset catalog.
data class PresetKind(
    val key: String,
    val label: String,
    val icon: String,
    val isCatchAll: Boolean,
    val canContain: Boolean,
    val fields: List<PresetDetail>,
    val rootAllowed: Boolean? = null,
    val containedKindKeys: List<String>? = null,
)
