package com.norsarix.app.data.model

/**
 * Changes to an item's metadata; every field is optional.
 */
data class ItemUpdateRequest(
    val name: String? = null,
    val description: String? = null,
    val parentId: String? = null,
    val ownerId: String? = null,
)
