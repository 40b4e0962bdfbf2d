/*
 * Carries a named, owner-tagged list of snapshot details, with JSON conversion delegated to
 * EditingDocumentCodec: retainedEnvelope encodes through changes, and admit decodes through
 * decodeChanges.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.SnapshotDetail

data class EditorChangesDocument(
    val name: String,
    val description: String,
    val ownerId: String,
    val details: List<SnapshotDetail>,
) {
    fun retainedEnvelope(): JsonObject = EditingDocumentCodec.changes(this)

    companion object {
        fun admit(value: JsonObject): EditorChangesDocument =
            EditingDocumentCodec.decodeChanges(value)
    }
}
