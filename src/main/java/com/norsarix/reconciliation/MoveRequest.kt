/*
 * Carries string item ids and a destination id that may be null.
 */
package com.norsarix.reconciliation

public data class MoveRequest(
    val itemIds: List<String>,
    val destinationId: String?,
)
