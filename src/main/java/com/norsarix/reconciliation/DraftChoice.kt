package com.norsarix.reconciliation

/** One draft choice whose fields are each read as a [Result]. */
internal data class DraftChoice(
    val token: Result<String>,
    val label: Result<String>,
    val retired: Result<Boolean>,
)
