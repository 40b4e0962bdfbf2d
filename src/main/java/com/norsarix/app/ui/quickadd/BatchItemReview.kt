/*
 * Ties a batch shot's item to its fact conflicts and correcting flag.
 */
package com.norsarix.app.ui.quickadd

import com.norsarix.app.ai.AiFactConflict

data class BatchItemReview(
    val shotId: String,
    val itemId: String,
    val conflicts: List<AiFactConflict>,
    val correcting: Boolean = false,
)
