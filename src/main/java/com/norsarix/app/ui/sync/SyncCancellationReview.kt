package com.norsarix.app.ui.sync

/**
 * Construction throws IllegalArgumentException unless intent.id equals originalId.
 */
data class SyncCancellationReview(
    val originalId: String,
    val cancelId: String,
    val reviewToken: String,
    val dependentIds: List<String>,
    val intent: SyncOperation,
) {
    init {
        // The reviewed intent must be the operation being cancelled.
        require(originalId == intent.id) { "Cancellation review identifies another operation" }
    }
}
