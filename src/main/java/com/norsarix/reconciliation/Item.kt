package com.norsarix.reconciliation

/**
 * The full, typed item aggregate loaded for modification; required
 * sub-structure is present by construction.
 */
data class Item(
    val recordedId: FieldRead<ItemId>,
    val name: String,
    val description: String,
    val ownerId: OwnerId,
    val kindId: KindId,
    val fileIn: FieldRead<Filing>,
    val partOf: ItemId?,
    val details: List<ItemDetail>,
    val photos: List<Photo>
)
