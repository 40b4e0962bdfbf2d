package com.norsarix.identity

import kotlinx.serialization.Serializable

/** One inventory entry listed in a [PersonDeletionReview]. */
@Serializable
data class PersonDeletionInventory(
    val id: String,
    val name: String,
)
