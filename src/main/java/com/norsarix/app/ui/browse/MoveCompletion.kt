package com.norsarix.app.ui.browse

/**
 * Completion context of a move: the destination, its path and how many items were moved.
 */
data class MoveCompletion(
    val destinationId: String?,
    val path: List<String>,
    val itemCount: Int,
)
