package com.norsarix.reconciliation

/** One draft choice whose fields are each read as a [Result]. */
data class DraftChoice(
    val token: Result<DraftChoiceToken>,
    val label: Result<String>,
    val retired: Result<Boolean>,
)
