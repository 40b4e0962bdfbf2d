/*
 * Carries the local and cloud ids for one discard attempt, plus an empty-only flag.
 */
package com.norsarix.storage

data class LocalDiscardTarget(
    val attemptId: String,
    val localPersonId: String,
    val inventoryId: String,
    val cloudPersonId: String,
    val cloudInventories: List<String>,
    val emptyOnly: Boolean = false,
)
