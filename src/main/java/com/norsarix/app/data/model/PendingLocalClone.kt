/*
 * Carries the person, inventory and destination identifiers for one pending local clone.
 */
package com.norsarix.app.data.model

data class PendingLocalClone(
    val source: String,
    val personId: String,
    val inventoryId: String,
    val destinationId: String,
)
