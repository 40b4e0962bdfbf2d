/*
 * Builds RetainedBatchDraft values from either a Gson JSON record or a stored BatchDraftDocument.
 * The JSON path rejects non-objects, missing required keys and unknown keys, then reads each field
 * through strict helpers that throw IllegalArgumentException on wrong types. The document path
 * maps enum and editor cases one to one. Both paths end in the RetainedBatchDraft constructor,
 * which applies the identity and editor checks.
 */
package com.norsarix.app.ai

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.storage.BatchDraftDocument
import com.norsarix.storage.BatchEditorDocument
import com.norsarix.storage.BatchShotDisposition

object RetainedBatchDraftCodec {
    private const val PARENT_ID = "parent_id"
    private const val SNAPSHOT_JSON = "snapshot_json"
    private const val SHOTS = "shots"
    private const val EDITOR_SHOT = "editor_shot"
    private val REQUIRED = setOf(PARENT_ID, SNAPSHOT_JSON, SHOTS)
    private val OPTIONAL = setOf(EDITOR_SHOT)

    fun decode(value: JsonElement): RetainedBatchDraft {
        require(value.isJsonObject) { "Expected retained Batch record" }
        val record = value.asJsonObject
        // The keys must include all of REQUIRED and may add only OPTIONAL ones; for example, a
        // record with an extra "notes" key fails.
        require(REQUIRED.all(record::has) && record.keySet().all { it in REQUIRED || it in OPTIONAL }) {
            "Invalid retained Batch fields"
        }
        // Shot statuses accept only the exact strings retained and discarded; any other string, or
        // a non-string value, throws.
        return RetainedBatchDraft(
            shots = record[SHOTS].objectValue().entrySet().associate { (shotId, status) ->
                shotId to when (status.string()) {
                    "retained" -> RetainedBatchShotStatus.Retained
                    "discarded" -> RetainedBatchShotStatus.Discarded
                    else -> throw IllegalArgumentException("Invalid retained Batch Shot status")
                }
            },
            // A missing editor field means the editor state was never recorded; an explicit null means closed.
            editor = when {
                !record.has(EDITOR_SHOT) -> RetainedBatchEditor.Unrecorded
                // A JSON null reads as Closed; a value that is neither null nor a string throws
                // inside string().
                record[EDITOR_SHOT].nullableString() == null -> RetainedBatchEditor.Closed
                else -> RetainedBatchEditor.Open(checkNotNull(record[EDITOR_SHOT].nullableString()))
            },
            parentId = record[PARENT_ID].nullableString(),
            snapshot = record[SNAPSHOT_JSON].string(),
        )
    }

    fun decode(value: BatchDraftDocument): RetainedBatchDraft = RetainedBatchDraft(
        parentId = value.parentId,
        snapshot = value.snapshotJson,
        shots = value.shots.mapValues { (_, disposition) ->
            when (disposition) {
                BatchShotDisposition.Retained -> RetainedBatchShotStatus.Retained
                BatchShotDisposition.Discarded -> RetainedBatchShotStatus.Discarded
            }
        },
        editor = when (val editor = value.editor) {
            BatchEditorDocument.Unrecorded -> RetainedBatchEditor.Unrecorded
            BatchEditorDocument.Closed -> RetainedBatchEditor.Closed
            is BatchEditorDocument.Open -> RetainedBatchEditor.Open(editor.shotId)
        },
    )

    /**
     * Only JSON null yields null; any other non-string value still throws via string().
     */
    private fun JsonElement.nullableString(): String? = if (isJsonNull) null else string()
    private fun JsonElement.string(): String {
        // Numbers and booleans are JSON primitives but not strings, so they are rejected here.
        require(isJsonPrimitive && asJsonPrimitive.isString) { "Invalid retained Batch text" }
        return asString
    }

    private fun JsonElement.objectValue(): JsonObject {
        require(isJsonObject) { "Invalid retained Batch object" }
        return asJsonObject
    }
}
