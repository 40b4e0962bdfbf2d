/*
 * Public form of a conflict, with its options held as snapshot details.
 */
package com.norsarix.reconciliation

data class AiFactConflictProposal(
    val label: String,
    val values: List<String>,
    val options: List<SnapshotDetail>
)
