/*
 * Names a preset and version; both kind-key lists are optional and default to null.
 */
package com.norsarix.app.data.model

data class SetupSelection(
    val presetId: String,
    val version: Long,
    val retainedKindKeys: List<String>? = null,
    val containerKindKeys: List<String>? = null,
)
