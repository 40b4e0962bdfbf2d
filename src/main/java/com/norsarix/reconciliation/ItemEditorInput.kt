package com.norsarix.reconciliation

data class ItemEditorInput(
    val name: String?,
    val description: String?,
    val ownerId: OwnerId?,
    val details: List<ItemDetail>?,
    val photos: List<Photo>?,
    val needsDedicatedIntent: Boolean,
) {
    /**
     * Each nullable field becomes a patch. needsDedicatedIntent is passed through as is, since a
     * non-null Boolean cannot be absent.
     */
    fun toChanges(): ItemChanges =
        ItemChanges(
            toPatch(name),
            toPatch(description),
            toPatch(ownerId),
            toPatch(details),
            toPatch(photos),
            needsDedicatedIntent,
        )

    // A missing value leaves the field as it is; a present one replaces it.
    private fun <T : Any> toPatch(value: T?): Patch<T> =
        if (value == null) {
            Patch.Unchanged
        } else {
            Patch.Replace(value)
        }
}
