package com.norsarix.app.data.model

/**
 * Payload to create a new item.
 */
data class ItemCreateRequest(
    val parentId: String? = null,
    val ownerId: String? = null,
    val typeId: String,
    val name: String,
    val description: String? = null,
    val sortOrder: Int = 0,
)
