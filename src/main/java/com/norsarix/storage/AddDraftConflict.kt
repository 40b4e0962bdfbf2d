package com.norsarix.storage

import com.norsarix.reconciliation.SnapshotDetail

/** One unresolved conflict: a label with its display texts and detail options. */
data class AddDraftConflict(
    val label: String,
    val displays: List<String>,
    val options: List<SnapshotDetail>,
)
