package com.norsarix.reconciliation

/**
 * The internal constructor means records are built only by PresetCodec and PresetLibrary. Content
 * may be null.
 */
data class PresetRecord internal constructor(
    val id: PresetId,
    val revision: PresetWriteId,
    val content: PresetContent?,
)
