package com.norsarix.identity

import kotlinx.serialization.Serializable

/** A deletion review listing a person's inventories, with its expiry time. */
@Serializable
data class PersonDeletionReview(
    val id: String,
    val personId: String,
    val inventories: List<PersonDeletionInventory>,
    val expiresAt: Long,
)
