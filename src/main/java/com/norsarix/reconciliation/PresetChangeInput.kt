package com.norsarix.reconciliation

/**
 * A preset change request together with the current record, if any.
 */
data class PresetChangeInput(
    val request: PresetRequest,
    val current: PresetRecord?,
)
