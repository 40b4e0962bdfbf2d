/*
 * Holds one decoded add-draft item and gives out the subset of its values that an editor may
 * change.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.SnapshotDetail
import com.norsarix.reconciliation.SnapshotPhoto

data class AddDraftItem internal constructor(
    val id: String,
    val name: String,
    val description: String,
    val kindId: String,
    val ownerId: String,
    val fileIn: String?,
    val partOf: String?,
    val details: List<SnapshotDetail>,
    val photos: List<SnapshotPhoto>,
) {
    /**
     * Leaves out id and photos; the returned fields carry the other seven values unchanged.
     */
    fun editableFields(): AddDraftFields = AddDraftFields(
        name = name,
        description = description,
        kindId = kindId,
        ownerId = ownerId,
        fileIn = fileIn,
        partOf = partOf,
        details = details,
    )

    companion object {
        // Builds an item from JSON through AddDraftCodec, since callers outside the module cannot
        // reach the internal constructor.
        fun admit(value: JsonObject): AddDraftItem = AddDraftCodec.decodeItem(value)
    }
}
