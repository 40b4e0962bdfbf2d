package com.norsarix.reconciliation

data class CompleteItemInput(
    val recordedId: FieldRead<ItemId>,
    val stableId: WireField<ItemId>,
    val name: String,
    val description: String,
    val ownerId: OwnerId,
    val kindId: WireField<KindId>,
    val fileIn: ItemFilingInput,
    val partOf: WireField<ItemId?>,
    val details: List<ItemDetail>,
    val photos: List<Photo>,
) {
    /**
     * Name, description, owner, details and photos pass straight through; the lists are handed
     * over as the same references.
     */
    fun toDomain(): Item = Item(
        recordedId = recordedId,
        name = name,
        description = description,
        ownerId = ownerId,
        kindId = kindId.required(),
        fileIn = fileIn.toDomain(),
        partOf = partOf.required(),
        details = details,
        photos = photos,
    )
}
