/*
 * Holds one decoded batch draft and turns itself back into JSON through BatchDraftCodec.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

data class BatchDraftDocument(
    val parentId: String?,
    val snapshotJson: String,
    val shots: Map<String, BatchShotDisposition>,
    val editorShot: String?,
    internal val hasEditorField: Boolean,
) {
    fun retainedEnvelope(): JsonObject = BatchDraftCodec.envelope(this)

    /**
     * Presence is checked before null because an absent key also leaves editorShot null: absent
     * gives Unrecorded, null gives Closed, and an id gives Open.
     */
    val editor: BatchEditorDocument
        get() = when {
            !hasEditorField -> BatchEditorDocument.Unrecorded
            editorShot == null -> BatchEditorDocument.Closed
            else -> BatchEditorDocument.Open(editorShot)
        }
}
