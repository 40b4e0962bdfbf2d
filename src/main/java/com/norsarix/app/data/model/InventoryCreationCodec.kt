/*
 * Converts a pending inventory creation to and from a JSON string. decode parses the raw text with
 * IntegerRecordJson and walks nested records for request, setup and location. It checks identifier
 * formats and that the saved Setup choice still names the embedded preset's id and version, then
 * builds the model. encode writes the same key layout back with Gson. The two methods must stay
 * symmetric: the keys, storage words and optional lists that encode writes are the ones decode
 * reads.
 */
package com.norsarix.app.data.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Typed codec for a pending inventory-creation record. */
object InventoryCreationCodec {

    /** Decodes a pending creation, validating its request identity, Setup choice and Person. */
    fun decode(raw: String): PendingInventoryCreation {
        // These four keys are the ones read from the root below through presetField.
        val root = IntegerRecordJson.decode(raw).presetRecord(
            setOf(
                "source",
                "request",
                "preset",
                "location",
            ),
        )
        val request = root.presetField("request").presetRecord(setOf("name", "request_id", "setup"))
        // The two list keys are read later with a nullable get, so a missing one gives a null list
        // rather than failing decode.
        val setup = request.presetField("setup").presetRecord(
            setOf("preset_id", "version"),
            setOf("retained_kind_keys", "container_kind_keys"),
        )

        val requestId = request.presetField("request_id").presetText()
        // Accepts either 32 lowercase hex digits or the dashed 8-4-4-4-12 form in lowercase.
        // Uppercase hex fails require and throws IllegalArgumentException.
        require(requestId.matches(Regex("[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))) {
            "Invalid Inventory creation identity"
        }
        val preset = SetupPresetCodec.saved(root.presetField("preset"))
        val selection = SetupSelection(
            presetId = setup.presetField("preset_id").presetText(),
            version = setup.presetField("version").presetVersion(),
            retainedKindKeys = setup.get("retained_kind_keys")?.presetStrings(),
            containerKindKeys = setup.get("container_kind_keys")?.presetStrings(),
        )
        // The stored choice must still point at the stored preset and version.
        require(selection.presetId == preset.id && selection.version == preset.version) {
            "Saved Setup choice changed"
        }
        val location = root.presetField("location").presetRecord(setOf("personId", "storage"))
        val personId = location.presetField("personId").presetText()
        // Unlike the request id, only the undashed 32-digit lowercase form is accepted here.
        require(personId.matches(Regex("[0-9a-f]{32}"))) { "Invalid creation Person" }
        // Storage is kept as the enum constant name "Local" or "Cloud", not the lowercase wire
        // value. Any other text throws IllegalStateException through error.
        val storage = when (location.presetField("storage").presetText()) {
            "Local" -> InventoryStorage.Local
            "Cloud" -> InventoryStorage.Cloud
            else -> error("Unknown creation storage")
        }
        return PendingInventoryCreation(
            source = root.presetField("source").presetText(),
            request = InventoryCreateRequest(
                name = request.presetField("name").presetText(),
                requestId = requestId,
                setup = selection,
            ),
            preset = preset,
            location = InventoryLocation(
                personId = personId,
                storage = storage,
            ),
        )
    }

    /** Encodes a pending creation; its request must carry a Setup choice. */
    fun encode(pending: PendingInventoryCreation): String = JsonObject().apply {
        addProperty("source", pending.source)
        add("request", JsonObject().apply {
            addProperty("name", pending.request.name)
            addProperty("request_id", pending.request.requestId)
            // A null Setup choice throws IllegalArgumentException here, so such a creation cannot
            // be encoded. decode always builds a choice.
            val selection = requireNotNull(pending.request.setup) {
                "A saved creation requires its Setup choice"
            }
            add("setup", JsonObject().apply {
                addProperty("preset_id", selection.presetId)
                addProperty("version", selection.version)
                // A null list is left out rather than written as JSON null, which matches decode's
                // nullable reads.
                selection.retainedKindKeys?.let { add("retained_kind_keys", presetArray(it) { value -> JsonPrimitive(value) }) }
                selection.containerKindKeys?.let { add("container_kind_keys", presetArray(it) { value -> JsonPrimitive(value) }) }
            })
        })
        add("preset", SetupPresetCodec.encodeSaved(pending.preset))
        add("location", JsonObject().apply {
            addProperty("personId", pending.location.personId)
            // These words must match the ones decode's when accepts, or an encoded record would
            // not decode again.
            addProperty("storage", when (pending.location.storage) {
                InventoryStorage.Local -> "Local"
                InventoryStorage.Cloud -> "Cloud"
            })
        })
    }.toString()
}
