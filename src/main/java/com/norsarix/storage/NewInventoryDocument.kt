/*
 * Holds the fields for creating an inventory; ownerPersonId may be null.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.Setup

data class NewInventoryDocument(
    val id: String,
    val name: String,
    val setup: Setup,
    val ownerId: String,
    val ownerName: String,
    val ownerPersonId: String?,
)
