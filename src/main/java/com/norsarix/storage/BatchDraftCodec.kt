/*
 * Converts batch drafts to and from a JSON object with the keys parent_id, snapshot_json and
 * shots, and optionally editor_shot. Raw text is parsed through Wire and must be an object, then
 * each field is read and checked. Encoding builds the same object with envelope and hands it to
 * Store. The hasEditorField flag records whether editor_shot was present, so a draft decoded
 * without that key is written back without it, while an explicit null stays null.
 */
package com.norsarix.storage

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.Wire

object BatchDraftCodec {
    private const val PARENT_ID = "parent_id"
    private const val SNAPSHOT_JSON = "snapshot_json"
    private const val SHOTS = "shots"
    private const val EDITOR_SHOT = "editor_shot"

    fun decode(raw: String): BatchDraftDocument =
        decode(Wire.decode(raw).asJsonObject)

    /**
     * A missing parent_id, snapshot_json or shots key fails in required with
     * IllegalStateException, while parent_id may hold a JSON null.
     */
    fun decode(value: JsonObject): BatchDraftDocument {
        val parentId = required(value, PARENT_ID).nullableText()
        val snapshotJson = required(value, SNAPSHOT_JSON).asString
        // A disposition must be exactly the lowercase text retained or discarded; a value such as
        // "Retained" throws IllegalArgumentException.
        val shots = required(value, SHOTS).asJsonObject.entrySet()
            .associate { (id, disposition) ->
                id to when (disposition.asString) {
                    "retained" -> BatchShotDisposition.Retained
                    "discarded" -> BatchShotDisposition.Discarded
                    else -> throw IllegalArgumentException("Invalid Batch Shot disposition")
                }
            }
        // An absent editor_shot key and an explicit null both give editorShot null here, so only
        // hasEditorField tells the two cases apart.
        return BatchDraftDocument(
            parentId = parentId,
            snapshotJson = snapshotJson,
            shots = shots,
            editorShot = value[EDITOR_SHOT]?.nullableText(),
            hasEditorField = value.has(EDITOR_SHOT),
        )
    }

    fun encode(value: BatchDraftDocument): String =
        Store.encoded(envelope(value))

    fun envelope(value: BatchDraftDocument): JsonObject = JsonObject().apply {
        // A null parent id is written as a JSON null rather than left out, so a later decode still
        // finds the key it requires.
        add(PARENT_ID, value.parentId.nullable())
        addProperty(SNAPSHOT_JSON, value.snapshotJson)
        add(
            SHOTS,
            JsonObject().also { dispositions ->
                value.shots.forEach { (id, disposition) ->
                    dispositions.addProperty(
                        id,
                        when (disposition) {
                            BatchShotDisposition.Retained -> "retained"
                            BatchShotDisposition.Discarded -> "discarded"
                        },
                    )
                }
            },
        )
        // The editor key is written only when the decoded draft carried it.
        if (value.hasEditorField) add(EDITOR_SHOT, value.editorShot.nullable())
    }

    private fun required(value: JsonObject, name: String): JsonElement =
        value[name] ?: error("Missing Batch field")

    /**
     * Turns a JSON null into a Kotlin null and reads any other element with asString.
     */
    private fun JsonElement.nullableText(): String? =
        if (isJsonNull) null else asString

    private fun String?.nullable(): JsonElement =
        if (this == null) JsonNull.INSTANCE else JsonPrimitive(this)
}
