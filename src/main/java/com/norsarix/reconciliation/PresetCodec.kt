package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive

/**
 * Wire form of personal presets. Decoding throws Invalid for a malformed or invalid document, and
 * PresetUpdateRequired for a snapshot of another version.
 */
object PresetCodec {
    fun encode(record: PresetRecord): JsonElement = document(
        VERSION to JsonPrimitive(1),
        ID to JsonPrimitive(record.id.value),
        REVISION to JsonPrimitive(record.revision.value),
        CONTENT to content(record.content),
    )

    fun encode(request: PresetRequest): JsonElement = document(
        VERSION to JsonPrimitive(1),
        ID to JsonPrimitive(request.id.value),
        PRESET_ID to JsonPrimitive(request.presetId.value),
        PREVIOUS to (request.previous?.let { JsonPrimitive(it.value) } ?: JsonNull.INSTANCE),
        // A deletion is written as a null change.
        CHANGE to content((request.change as? PresetChange.Put)?.content),
    )

    fun encode(receipt: PresetReceipt): JsonElement = document(
        STATUS to JsonPrimitive(if (receipt is PresetReceipt.Applied) APPLIED else CONFLICT),
        RECORD to (receipt.record?.let { encode(it) } ?: JsonNull.INSTANCE),
    )

    fun record(value: JsonElement): PresetRecord {
        exact(value, arrayOf(VERSION, ID, REVISION, CONTENT), "preset_shape")
        val raw = PresetRecordDocument(get(value, VERSION), get(value, ID), get(value, REVISION), get(value, CONTENT))
        requireWire(raw.version == JsonPrimitive(1), "preset_version")
        return PresetRecord(PresetId(id(raw.id)), PresetWriteId(id(raw.revision)), content(raw.content))
            .also(PresetLibrary::validateRecord)
    }

    fun request(value: JsonElement): PresetRequest {
        exact(value, arrayOf(VERSION, ID, PRESET_ID, PREVIOUS, CHANGE), "preset_shape")
        val raw = PresetRequestDocument(get(value, VERSION), get(value, ID), get(value, PRESET_ID), get(value, PREVIOUS), get(value, CHANGE))
        requireWire(raw.version == JsonPrimitive(1), "preset_version")
        return PresetRequest(
            PresetWriteId(id(raw.id)),
            PresetId(id(raw.presetId)),
            raw.previous.takeUnless { it.isJsonNull }?.let { PresetWriteId(id(it)) },
            content(raw.change)?.let(PresetChange::Put) ?: PresetChange.Delete,
        ).also(PresetLibrary::validateRequest)
    }

    fun receipt(value: JsonElement): PresetReceipt {
        exact(value, arrayOf(STATUS, RECORD), "preset_shape")
        val raw = PresetReceiptDocument(get(value, STATUS), get(value, RECORD))
        val record = raw.record.takeUnless { it.isJsonNull }?.let { record(it) }
        return when (stringOrNull(raw.status)) {
            APPLIED -> PresetReceipt.Applied(record ?: throw Invalid("preset_shape"))
            CONFLICT -> PresetReceipt.Conflict(record)
            else -> throw Invalid("preset_shape")
        }
    }

    fun snapshot(value: JsonElement): PresetSnapshot {
        exact(value, arrayOf(VERSION, RECORDS), "preset_shape")
        val raw = PresetSnapshotDocument(get(value, VERSION), get(value, RECORDS))
        // A library written in another version needs another client.
        if (raw.version != JsonPrimitive(1)) throw PresetUpdateRequired()
        return PresetSnapshot(arr(raw.records).map { record(it) })
    }

    private fun content(value: PresetContent?): JsonElement = value?.let {
        document(NAME to JsonPrimitive(it.name), SETUP to it.setup.toWire())
    } ?: JsonNull.INSTANCE

    private fun content(value: JsonElement): PresetContent? {
        if (value.isJsonNull) return null
        exact(value, arrayOf(NAME, SETUP), "preset_shape")
        return PresetContent(text(get(value, NAME)), Setups.readSetup(obj(get(value, SETUP))))
    }

    private const val VERSION = "version"
    private const val ID = "id"
    private const val REVISION = "revision"
    private const val CONTENT = "content"
    private const val PRESET_ID = "preset_id"
    private const val PREVIOUS = "previous"
    private const val CHANGE = "change"
    private const val STATUS = "status"
    private const val RECORD = "record"
    private const val RECORDS = "records"
    private const val NAME = "name"
    private const val SETUP = "setup"
    private const val APPLIED = "applied"
    private const val CONFLICT = "conflict"
}
