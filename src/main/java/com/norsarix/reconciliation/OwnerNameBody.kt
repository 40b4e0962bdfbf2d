package com.norsarix.reconciliation

/**
 * An owner's editable display name, keyed by the owner's id.
 */
internal data class OwnerNameBody(
    val ownerId: OwnerId,
    val name: String,
)
