/*
 * Converts add-draft documents to and from Gson JSON, storing binary image data as base64 text.
 * decode reads the required keys strictly and records in optionalFields which optional keys were
 * present, and envelope writes an optional key only when its flag is in that set, so decoding then
 * encoding keeps the same keys even when their values are null. The item helpers go both ways
 * between an item and its editable field object plus id and photos. Item details and item photos
 * are read by InventoryReader and written by InventorySnapshotCodec, while the draft's own shot
 * photo is handled here.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshotCodec
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.SnapshotDetail
import com.norsarix.reconciliation.SnapshotPhoto
import com.norsarix.reconciliation.toWire
import java.util.Base64

object AddDraftCodec {
    /**
     * Throws if the text is not a JSON object, before any field is checked.
     */
    fun decode(raw: String): AddDraftDocument =
        decode(JsonParser.parseString(raw).asJsonObject)

    /**
     * A missing required key fails in required, an unknown status fails in status, and a value of
     * the wrong JSON type fails in Gson's accessors. An absent crop_pending decodes as false
     * without adding CropPending, so it stays absent on encode.
     */
    fun decode(value: JsonObject): AddDraftDocument {
        // Remembers which optional keys were present so encoding writes back the same shape.
        val optionalFields = buildSet {
            if (value.has(SOURCE_BASE64)) add(AddDraftOptionalField.SourceImage)
            if (value.has(CROP)) add(AddDraftOptionalField.Crop)
            if (value.has(CROP_PENDING)) add(AddDraftOptionalField.CropPending)
            if (value.has(EDITOR_JSON)) add(AddDraftOptionalField.Editor)
            if (value.has(EDITOR_ERROR)) add(AddDraftOptionalField.EditorError)
            if (value.has(ANALYSIS_ORIGIN_JSON)) add(AddDraftOptionalField.AnalysisOrigin)
            if (value.has(CORRECTION)) add(AddDraftOptionalField.Correction)
        }
        // The keys error and shot must be present but may hold JSON null; conflicts must be an
        // array, possibly empty.
        return AddDraftDocument(
            item = item(value.required(ITEM).asJsonObject),
            itemSetup = Setups.readSetup(value.required(ITEM_SETUP).asJsonObject),
            status = status(value.required(STATUS).asString),
            error = value.required(ERROR).nullableText(),
            photo = value.required(SHOT).nullableObject()?.photo(),
            conflicts = value.required(CONFLICTS).asJsonArray.map { it.asJsonObject.conflict() },
            sourceImage = value[SOURCE_BASE64]?.nullableText()?.let { Base64.getDecoder().decode(it) },
            crop = value[CROP]?.asJsonObject?.let(::crop),
            cropPending = value[CROP_PENDING]?.asBoolean ?: false,
            editorJson = value[EDITOR_JSON]?.nullableText(),
            editorError = value[EDITOR_ERROR]?.nullableText(),
            analysisOriginJson = value[ANALYSIS_ORIGIN_JSON]?.nullableText(),
            correction = value[CORRECTION]?.nullableObject()?.let(AddCorrectionCodec::decode),
            optionalFields = optionalFields,
        )
    }

    fun encode(value: AddDraftDocument): String = envelope(value).toString()

    /**
     * Optional values on the document whose flag is missing from optionalFields are dropped from
     * the output.
     */
    fun envelope(value: AddDraftDocument): JsonObject = JsonObject().apply {
        add(ITEM, item(value.item))
        add(ITEM_SETUP, value.itemSetup.toWire())
        addProperty(STATUS, value.status.wireName())
        add(ERROR, nullable(value.error))
        // A missing photo is written as JSON null rather than omitted, because decode requires the
        // shot key.
        add(SHOT, value.photo?.photo() ?: JsonNull.INSTANCE)
        add(CONFLICTS, JsonArray().apply {
            value.conflicts.forEach { add(it.conflict()) }
        })
        if (AddDraftOptionalField.SourceImage in value.optionalFields) add(
            SOURCE_BASE64,
            value.sourceImage?.let { JsonPrimitive(Base64.getEncoder().encodeToString(it)) } ?: JsonNull.INSTANCE,
        )
        // The crop key cannot hold JSON null, since decode would call asJsonObject on it, so a
        // Crop flag with a null crop fails here.
        if (AddDraftOptionalField.Crop in value.optionalFields) add(CROP, crop(requireNotNull(value.crop)))
        if (AddDraftOptionalField.CropPending in value.optionalFields) addProperty(CROP_PENDING, value.cropPending)
        if (AddDraftOptionalField.Editor in value.optionalFields) add(EDITOR_JSON, nullable(value.editorJson))
        if (AddDraftOptionalField.EditorError in value.optionalFields) add(EDITOR_ERROR, nullable(value.editorError))
        if (AddDraftOptionalField.AnalysisOrigin in value.optionalFields) add(
            ANALYSIS_ORIGIN_JSON,
            value.analysisOriginJson?.let(::JsonPrimitive) ?: JsonNull.INSTANCE,
        )
        if (AddDraftOptionalField.Correction in value.optionalFields) add(
            CORRECTION,
            value.correction?.retainedEnvelope() ?: JsonNull.INSTANCE,
        )
    }

    /**
     * Works on a deep copy so the caller's object is untouched, and id and photos replace any keys
     * of those names. The result is then parsed, so fields from fields(x) plus x.id and x.photos
     * rebuild x, while a field object missing a required key throws.
     */
    fun item(fields: JsonObject, id: String, photos: List<SnapshotPhoto> = emptyList()): AddDraftItem =
        fields.deepCopy().apply {
            addProperty(ID, id)
            add(PHOTOS, JsonArray().apply { photos.forEach { add(InventorySnapshotCodec.photo(it)) } })
        }.let { item(it) }

    /**
     * Produces every item key except id and photos. Details are deep-copied from each
     * retainedEnvelope so the output shares no JSON nodes with the item.
     */
    fun fields(value: AddDraftItem): JsonObject = JsonObject().apply {
        addProperty(NAME, value.name)
        addProperty(DESCRIPTION, value.description)
        addProperty(KIND_ID, value.kindId)
        addProperty(OWNER_ID, value.ownerId)
        add(FILE_IN, nullable(value.fileIn))
        add(PART_OF, nullable(value.partOf))
        add(DETAILS, JsonArray().apply { value.details.forEach { add(it.retainedEnvelope.deepCopy()) } })
    }

    fun envelopeItem(value: AddDraftItem): JsonObject = item(value)

    fun decodeItem(value: JsonObject): AddDraftItem = item(value)

    fun conflicts(value: JsonArray): List<AddDraftConflict> = value.map { it.asJsonObject.conflict() }

    /**
     * Mutates and returns the same object; null becomes JSON null so the key stays present for
     * required.
     */
    fun withFileIn(value: JsonObject, fileIn: String?): JsonObject = value.apply {
        add(FILE_IN, nullable(fileIn))
    }

    /**
     * The key set must match exactly: an object with an extra key or without h is rejected. The
     * values are read as doubles with no range check.
     */
    fun crop(value: JsonObject): AddDraftCrop {
        require(value.keySet() == setOf(LEFT, TOP, WIDTH, HEIGHT))
        return AddDraftCrop(
            value.required(LEFT).asDouble,
            value.required(TOP).asDouble,
            value.required(WIDTH).asDouble,
            value.required(HEIGHT).asDouble,
        )
    }

    fun cropEnvelope(value: AddDraftCrop): JsonObject = crop(value)

    /**
     * Every key, including nullable file_in and part_of, must be present.
     */
    private fun item(value: JsonObject): AddDraftItem = AddDraftItem(
        id = value.required(ID).asString,
        name = value.required(NAME).asString,
        description = value.required(DESCRIPTION).asString,
        kindId = value.required(KIND_ID).asString,
        ownerId = value.required(OWNER_ID).asString,
        fileIn = value.required(FILE_IN).nullableText(),
        partOf = value.required(PART_OF).nullableText(),
        details = value.required(DETAILS).asJsonArray.map { it.asJsonObject.detail() },
        photos = value.required(PHOTOS).asJsonArray.map { InventoryReader.photo(it.asJsonObject) },
    )

    /**
     * Mirror of the parser above: the field object plus id and photos.
     */
    private fun item(value: AddDraftItem): JsonObject = fields(value).apply {
        addProperty(ID, value.id)
        add(PHOTOS, JsonArray().apply { value.photos.forEach { add(InventorySnapshotCodec.photo(it)) } })
    }

    private fun JsonObject.detail(): SnapshotDetail = InventoryReader.detail(this)

    /**
     * Each display value pairs with the option at the same index, so two values with two options
     * pass, while two values with one option, or an empty conflict, throw
     * IllegalArgumentException.
     */
    private fun JsonObject.conflict(): AddDraftConflict = AddDraftConflict(
        label = required(LABEL).asString,
        displays = required(VALUES).asJsonArray.map { it.asString },
        options = required(OPTIONS).asJsonArray.map { it.asJsonObject.detail() },
    ).also { require(it.displays.size == it.options.size && it.options.isNotEmpty()) }

    private fun AddDraftConflict.conflict(): JsonObject = Store.obj(
        LABEL to label,
        VALUES to displays,
        OPTIONS to JsonArray().apply { options.forEach { add(it.retainedEnvelope.deepCopy()) } },
    )

    /**
     * The photo bytes travel as a base64 string under bytes.
     */
    private fun JsonObject.photo(): AddDraftPhoto =
        AddDraftPhoto(required(ID).asString, Base64.getDecoder().decode(required(BYTES).asString))

    private fun AddDraftPhoto.photo(): JsonObject = Store.obj(
        ID to id,
        BYTES to Base64.getEncoder().encodeToString(bytes()),
    )

    private fun crop(value: AddDraftCrop): JsonObject =
        Store.obj(LEFT to value.left, TOP to value.top, WIDTH to value.width, HEIGHT to value.height)

    /**
     * Any string outside these four throws, so wireName below must list the same names for encoded
     * drafts to decode again.
     */
    private fun status(value: String): AddDraftStatus = when (value) {
        "editing" -> AddDraftStatus.Editing
        "needs_attention" -> AddDraftStatus.NeedsAttention
        "saved" -> AddDraftStatus.Saved
        "discarded" -> AddDraftStatus.Discarded
        else -> throw IllegalArgumentException("Invalid Add draft status")
    }

    private fun AddDraftStatus.wireName(): String = when (this) {
        AddDraftStatus.Editing -> "editing"
        AddDraftStatus.NeedsAttention -> "needs_attention"
        AddDraftStatus.Saved -> "saved"
        AddDraftStatus.Discarded -> "discarded"
    }

    /**
     * Only an absent key fails; a key holding JSON null passes, and callers then decide whether
     * null is allowed.
     */
    private fun JsonObject.required(name: String): JsonElement =
        checkNotNull(this[name]) { "Missing Add draft field" }

    /**
     * A non-null element that is not a primitive, such as an object, makes asString throw.
     */
    private fun JsonElement.nullableText(): String? =
        if (isJsonNull) null else asString

    private fun JsonElement.nullableObject(): JsonObject? =
        if (isJsonNull) null else asJsonObject

    /**
     * Used so nullable keys are always written, keeping them present for required on the next
     * decode.
     */
    private fun nullable(value: String?): JsonElement =
        if (value == null) JsonNull.INSTANCE else JsonPrimitive(value)

    private const val ITEM = "item"
    private const val ITEM_SETUP = "item_setup"
    private const val STATUS = "status"
    private const val ERROR = "error"
    private const val SHOT = "shot"
    private const val CONFLICTS = "conflicts"
    private const val SOURCE_BASE64 = "source_base64"
    private const val CROP = "crop"
    private const val CROP_PENDING = "crop_pending"
    private const val EDITOR_JSON = "editor_json"
    private const val EDITOR_ERROR = "editor_error"
    private const val ANALYSIS_ORIGIN_JSON = "analysis_origin_json"
    private const val CORRECTION = "correction"
    private const val ID = "id"
    private const val NAME = "name"
    private const val DESCRIPTION = "description"
    private const val KIND_ID = "kind_id"
    private const val OWNER_ID = "owner_id"
    private const val FILE_IN = "file_in"
    private const val PART_OF = "part_of"
    private const val DETAILS = "details"
    private const val PHOTOS = "photos"
    private const val LABEL = "label"
    private const val VALUES = "values"
    private const val OPTIONS = "options"
    private const val BYTES = "bytes"
    /**
     * The crop object uses single-letter keys, which crop(JsonObject) checks as an exact set.
     */
    private const val LEFT = "l"
    private const val TOP = "t"
    private const val WIDTH = "w"
    private const val HEIGHT = "h"
}
