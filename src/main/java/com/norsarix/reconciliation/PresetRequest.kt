/*
 * Describes one preset change; the internal constructor limits creation to this module, and
 * previous may be null.
 */
package com.norsarix.reconciliation

data class PresetRequest internal constructor(
    val id: PresetWriteId,
    val presetId: PresetId,
    val previous: PresetWriteId?,
    val change: PresetChange,
)
