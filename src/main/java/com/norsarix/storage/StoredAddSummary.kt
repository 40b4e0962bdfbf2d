/*
 * Summarises one stored add: its flow, parent, name, saved and remaining counts.
 */
package com.norsarix.storage

data class StoredAddSummary(
    val handle: String,
    val flow: StoredAddFlow,
    val parentId: String?,
    val name: String,
    val savedCount: Int,
    val remainingCount: Int,
    val needsAttention: Boolean,
)
