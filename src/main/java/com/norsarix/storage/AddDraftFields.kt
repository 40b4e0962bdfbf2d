/*
 * Holds an add session's form values and builds an AddDraftItem from them once an id is given.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.SnapshotDetail
import com.norsarix.reconciliation.SnapshotPhoto

/** The form fields of an add session. */
data class AddDraftFields(
    val name: String,
    val description: String,
    val kindId: String,
    val ownerId: String,
    val fileIn: String?,
    val partOf: String?,
    val details: List<SnapshotDetail>,
) {
    /**
     * Arguments go to AddDraftItem by position, so its parameter order must match; photos default
     * to none.
     */
    fun item(id: String, photos: List<SnapshotPhoto> = emptyList()): AddDraftItem =
        AddDraftItem(id, name, description, kindId, ownerId, fileIn, partOf, details, photos)
}
