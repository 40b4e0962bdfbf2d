/*
 * Immutable result of reviewing a connection attempt: inventory, optional person, link candidacy,
 * cloud inventories and chosen outcome.
 */
package com.norsarix.app.data.repository

import com.norsarix.identity.PersonIdentity

data class ConnectionReview(
    val attemptId: String,
    val inventoryId: String,
    val person: PersonIdentity?,
    val linkCandidate: Boolean,
    val cloudInventories: List<String>,
    val choice: ConnectionChoice
)
