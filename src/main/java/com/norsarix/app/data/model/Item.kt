package com.norsarix.app.data.model

/**
 * An Item's identity within its Inventory, plus its child and photo counts and
 * optional primary photo.
 */
data class Item(
    val id: String,
    val inventoryId: String,
    val parentId: String?,
    val ownerId: String,
    val typeId: String,
    val name: String,
    val description: String?,
    val childCount: Int = 0,
    val photoCount: Int = 0,
    val primaryPhotoId: String? = null,
)
