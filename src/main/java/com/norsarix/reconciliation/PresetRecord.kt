package com.norsarix.reconciliation

/**
 * The private constructor means records are built only inside this class. Content may be null.
 */
data class PresetRecord private constructor(
    val id: PresetId,
    val revision: PresetWriteId,
    val content: PresetContent?,
)
