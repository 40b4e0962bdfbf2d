/*
 * Holds a retained Add's target, parent, name, saved and remaining counts.
 */
package com.norsarix.app.data.model

data class RetainedAddSummary(
    val target: RetainedAddTarget,
    val parentId: String?,
    val name: String,
    val savedCount: Int,
    val remainingCount: Int,
    val needsAttention: Boolean,
)
