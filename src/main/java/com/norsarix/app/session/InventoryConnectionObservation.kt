/*
 * The state of an inventory connection flow. Every field except open is nullable, so each can be
 * absent rather than false.
 */
package com.norsarix.app.session

data class InventoryConnectionObservation(
    val inventoryId: String?,
    val open: Boolean,
    val busy: Boolean?,
    val confirmed: Boolean?,
    val phase: String?,
    val choice: String?,
    val discardReview: Boolean?,
    val rejected: Boolean?,
    val reviewAgain: Boolean?,
    val linkPending: Boolean?,
) : StateObservation
