package com.norsarix.reconciliation

/**
 * The profile of one inventory owner: its display name, its optional link
 * to a person, and whether it is the default owner.
 */
data class OwnerProfile(
    val id: OwnerId,
    /** Display name of the owner. */
    val name: String,
    val personId: PersonId?,
    val isDefault: Boolean,
)
