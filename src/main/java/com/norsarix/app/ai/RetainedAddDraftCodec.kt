/*
 * Converts retained Add drafts between three shapes: storage documents, JSON objects, and the
 * in-app RetainedAddDraft with its item, details, photos and AI fact conflicts. JSON decoding
 * first passes each object through record or exact, which reject missing and unknown keys. Typed
 * readers then check strings, booleans, 32-digit and 64-digit lowercase hex identities and Base64
 * images, throwing IllegalArgumentException at the first mismatch. The JSON writers emit the key
 * names the readers demand, with explicit JSON nulls for nullable keys. Storage conversion of
 * items and details goes through that JSON form, and modelView builds a reduced view of drafts for
 * a model's context.
 */
package com.norsarix.app.ai

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.app.portrait.CropBox
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.Wire
import java.util.Base64

/**
 * Holds no mutable state; each function builds its result only from its argument and the constant
 * key names and patterns below.
 */
internal object RetainedAddDraftCodec {
    /**
     * Decodes each JSON draft with the checking reader; the first invalid element throws, so no
     * partial list is returned.
     */
    fun decodeAll(values: List<JsonObject>) =
        values.map(::decode)

    /**
     * Maps storage documents one by one to drafts, keeping list order and length.
     */
    fun decodeDocuments(values: List<com.norsarix.storage.AddDraftDocument>) =
        values.map(::decode)

    /**
     * Converts a storage document without the JSON checks. Status names map one to one, and each
     * conflict option is paired with the display at the same index in displays. Crop edges narrow
     * from Double to Float, and of the correction only its presence is kept.
     */
    fun decode(value: com.norsarix.storage.AddDraftDocument) = RetainedAddDraft(
        item = item(value.item),
        itemSetup = value.itemSetup,
        status = when (value.status) {
            com.norsarix.storage.AddDraftStatus.Editing -> RetainedAddStatus.Editing
            com.norsarix.storage.AddDraftStatus.NeedsAttention -> RetainedAddStatus.NeedsAttention
            com.norsarix.storage.AddDraftStatus.Saved -> RetainedAddStatus.Saved
            com.norsarix.storage.AddDraftStatus.Discarded -> RetainedAddStatus.Discarded
        },
        error = value.error,
        stagedPhoto = value.photo?.let { RetainedDraftPhoto(it.id, RetainedBytes(it.bytes())) },
        conflicts = value.conflicts.map { conflict ->
            AiFactConflict(
                conflict.label,
                conflict.options.mapIndexed { index, option ->
                    AiFactChoice(detail(option), conflict.displays[index])
                },
            )
        },
        sourceImage = value.sourceImage?.let(::RetainedBytes),
        crop = value.crop?.let { CropBox(it.left.toFloat(), it.top.toFloat(), it.width.toFloat(), it.height.toFloat()) },
        cropPending = value.cropPending,
        editorSnapshot = value.editorJson,
        editorError = value.editorError,
        analysisOrigin = value.analysisOriginJson?.let {
            // The stored origin is a JSON string: it is parsed first and then read as bounds by
            // the HTTP codec.
            AiHttpCodec.decodeBounds(AiJson.decode(it))
        },
        hasCorrection = value.correction != null,
    )

    /**
     * Serializes the item with encodeItem and hands that JSON to storage admission, so storage
     * sees the same key layout that the private item reader requires.
     */
    fun storageItem(value: RetainedAddItem) = com.norsarix.storage.AddDraftItem.admit(encodeItem(value))
    /**
     * Builds the detail JSON with encodeDetail and lets the inventory reader parse it into a
     * storage detail.
     */
    fun storageDetail(value: RetainedItemDetail) = com.norsarix.reconciliation.InventoryReader.detail(encodeDetail(value))
    /**
     * Choice identities are unwrapped to their raw value; a null choice list stays null rather
     * than becoming empty.
     */
    fun detail(value: com.norsarix.reconciliation.SnapshotDetail) = RetainedItemDetail(
        id = value.id,
        definitionId = value.definitionId,
        label = value.label,
        value = detailValue(value.value),
        choices = value.choices?.map { RetainedChoiceOption(it.id.value, it.label, it.retired) },
    )
    /**
     * Maps each projected value kind to the retained kind of the same name, copying its fields
     * unchanged.
     */
    fun detailValue(value: com.norsarix.reconciliation.ProjectedDetailValue) = when (value) {
        is com.norsarix.reconciliation.ProjectedDetailValue.Text -> RetainedDetailValue.Text(value.text)
        is com.norsarix.reconciliation.ProjectedDetailValue.Number -> RetainedDetailValue.Number(value.decimal, value.unit)
        is com.norsarix.reconciliation.ProjectedDetailValue.Date -> RetainedDetailValue.Date(value.date)
        is com.norsarix.reconciliation.ProjectedDetailValue.BooleanValue -> RetainedDetailValue.BooleanValue(value.value)
        is com.norsarix.reconciliation.ProjectedDetailValue.Choice -> RetainedDetailValue.Choice(value.choiceId)
    }
    /**
     * Inverse of detailValue above, so a value taken from storage and sent back keeps its kind and
     * fields.
     */
    fun storageDetailValue(value: RetainedDetailValue) = when (value) {
        is RetainedDetailValue.Text -> com.norsarix.reconciliation.ProjectedDetailValue.Text(value.text)
        is RetainedDetailValue.Number -> com.norsarix.reconciliation.ProjectedDetailValue.Number(value.decimal, value.unit)
        is RetainedDetailValue.Date -> com.norsarix.reconciliation.ProjectedDetailValue.Date(value.date)
        is RetainedDetailValue.BooleanValue -> com.norsarix.reconciliation.ProjectedDetailValue.BooleanValue(value.value)
        is RetainedDetailValue.Choice -> com.norsarix.reconciliation.ProjectedDetailValue.Choice(value.choiceId)
    }
    /**
     * single throws if no media entry, or more than one, has the stored media type as its wire
     * name.
     */
    fun photo(value: com.norsarix.reconciliation.SnapshotPhoto) = RetainedPhoto(
        value.id,
        value.blobId,
        RetainedPhotoMedia.entries.single { it.wireName == value.mediaType },
    )
    /**
     * Reads the flat storage item into a retained item, moving its editable fields under
     * AddItemFields and keeping the order of details and photos.
     */
    fun item(value: com.norsarix.storage.AddDraftItem) = RetainedAddItem(
        id = value.id,
        fields = AddItemFields(
            name = value.name,
            description = value.description,
            kindId = value.kindId,
            ownerId = value.ownerId,
            fileIn = value.fileIn,
            partOf = value.partOf,
            details = value.details.map(::detail),
        ),
        photos = value.photos.map(::photo),
    )
    // A placeholder identity and empty photo list let the bare fields pass item admission.
    fun storageFields(value: AddItemFields) = com.norsarix.storage.AddDraftItem
        .admit(
            encodeFields(value).apply {
                // Thirty-two zeros fit ID_PATTERN, the 32 lowercase hex digits required of item
                // identities.
                addProperty("id", "0".repeat(32))
                // An empty array stands in for photos; editableFields() is then called on the
                // admitted item, and the function returns that result rather than the placeholder
                // item.
                add("photos", JsonArray())
            },
        )
        .editableFields()
    /**
     * Widens each Float edge to Double, renaming l, t, w, h to left, top, width, height. The
     * storage decode narrows them back with toFloat, and Float to Double to Float gives the same
     * value, so a crop survives the round trip unchanged.
     */
    fun storageCrop(value: CropBox) = com.norsarix.storage.AddDraftCrop(
        left = value.l.toDouble(),
        top = value.t.toDouble(),
        width = value.w.toDouble(),
        height = value.h.toDouble(),
    )

    /**
     * Each internal entry point forwards to the private overload whose parameter type matches.
     * JSON arguments thus reach the checking readers, and retained values reach the writers.
     */
    internal fun decodeItem(value: JsonElement) = item(value)

    internal fun decodeDetail(value: JsonElement) =
        detail(value)

    internal fun encodeDetail(value: RetainedItemDetail): JsonObject = detail(value)

    internal fun decodePhoto(value: JsonElement) = photo(value)

    /**
     * Writes exactly the three keys that the private photo reader accepts, using the media entry's
     * wire name, which that reader matches back.
     */
    internal fun encodePhoto(value: RetainedPhoto): JsonObject = JsonObject().apply {
        addProperty("id", value.id)
        addProperty("blob_id", value.blobId)
        addProperty("media_type", value.media.wireName)
    }

    internal fun decodeDetailValue(value: JsonElement) = detailValue(value)

    internal fun encodeDetailValue(value: RetainedDetailValue): JsonObject = detailValue(value)

    /**
     * Reader for one draft: the top level must hold every REQUIRED key and may add only OPTIONAL
     * ones; any check below throws IllegalArgumentException.
     */
    fun decode(value: JsonElement): RetainedAddDraft {
        val document = record(value, REQUIRED, OPTIONAL, "retained Add")
        // If present, the correction must be an object, but its contents are not read; only its
        // presence reaches hasCorrection.
        document[CORRECTION]?.let { objectValue(it, "retained Add correction") }
        // The editor snapshot must be a string whose parsed content is a JSON object; the original
        // string is kept, not the parsed form.
        val editorJson = document[EDITOR_JSON]?.let { element ->
            val stored = text(element)
            if (!Wire.decode(stored).isJsonObject) throw IllegalArgumentException("Invalid retained Add editor")
            stored
        }
        // error and shot are required keys but may be JSON null. Optional keys may be absent, and
        // crop_pending then defaults to false. source_base64 and editor_error may also be null,
        // whereas analysis_origin_json, if present, must be a string.
        return RetainedAddDraft(
            item = item(field(document, ITEM)),
            itemSetup = Setups.readSetup(objectValue(field(document, ITEM_SETUP), "retained Add Setup")),
            status = status(text(field(document, STATUS))),
            error = nullableText(field(document, ERROR)),
            stagedPhoto = nullableObject(field(document, SHOT))?.let(::draftPhoto),
            conflicts = array(field(document, CONFLICTS)).map(::conflict),
            sourceImage = document[SOURCE_BASE64]?.let(::nullableText)?.let {
                // Base64 text is decoded while reading, so a malformed image fails the whole
                // draft.
                RetainedBytes(image(it))
            },
            crop = document[CROP]?.let(AiCropCodec::decode),
            cropPending = document[CROP_PENDING]?.let(::flag) ?: false,
            editorSnapshot = editorJson,
            editorError = document[EDITOR_ERROR]?.let(::nullableText),
            analysisOrigin = document[ANALYSIS_ORIGIN_JSON]?.let(::text)?.let {
                AiHttpCodec.decodeBounds(AiJson.decode(it))
            },
            hasCorrection = document.has(CORRECTION),
        )
    }

    /**
     * Writes the seven editable keys. file_in and part_of are always written, as JSON null when
     * empty, because the item reader requires both keys. Identity and photos are left to
     * encodeItem.
     */
    fun encodeFields(fields: AddItemFields): JsonObject = JsonObject().apply {
        addProperty("name", fields.name)
        addProperty("description", fields.description)
        addProperty("kind_id", fields.kindId)
        addProperty("owner_id", fields.ownerId)
        add("file_in", fields.fileIn.json())
        add("part_of", fields.partOf.json())
        val details = JsonArray()
        // Details keep their list order, each written by the private detail writer.
        fields.details.forEach { details.add(detail(it)) }
        add("details", details)
    }

    /**
     * Adds id and photos to the editable keys, giving the nine keys of ITEM_FIELDS that the
     * private item reader requires exactly.
     */
    fun encodeItem(item: RetainedAddItem) = encodeFields(item.fields).apply {
        addProperty("id", item.id)
        val photos = JsonArray()
        item.photos.forEach { photo -> photos.add(encodePhoto(photo)) }
        add("photos", photos)
    }

    /**
     * Editing and NeedsAttention both report as unresolved. When isResolved is true, only the
     * item's id, name and kind_id are sent; otherwise the whole encoded item is sent.
     */
    fun modelView(draft: RetainedAddDraft): JsonObject = JsonObject().apply {
        addProperty(
            "status",
            when (draft.status) {
                RetainedAddStatus.Saved -> "saved"
                RetainedAddStatus.Discarded -> "discarded"
                RetainedAddStatus.Editing,
                RetainedAddStatus.NeedsAttention -> "unresolved"
            },
        )
        add(
            "item",
            if (draft.isResolved) JsonObject().apply {
                addProperty("id", draft.item.id)
                addProperty("name", draft.item.name)
                addProperty("kind_id", draft.item.kindId)
            } else encodeItem(draft.item),
        )
    }

    /**
     * Wraps one view per draft, in order, under current_drafts; an empty list gives an empty
     * array, not a missing key.
     */
    fun modelContext(drafts: List<RetainedAddDraft>): JsonObject = JsonObject().apply {
        add(CURRENT_DRAFTS, JsonArray().also { items -> drafts.forEach { items.add(modelView(it)) } })
    }

    /**
     * All nine item keys are required and no extra key is allowed. Item, kind and owner identities
     * must be 32 lowercase hex digits, while file_in and part_of may be JSON null.
     */
    private fun item(value: JsonElement): RetainedAddItem {
        val item = record(value, ITEM_FIELDS, context = "retained Add Item")
        return RetainedAddItem(
            id = stableId(field(item, ID), "Item"),
            fields = AddItemFields(
                name = text(field(item, NAME)),
                description = text(field(item, DESCRIPTION)),
                kindId = stableId(field(item, KIND_ID), "Kind"),
                ownerId = stableId(field(item, OWNER_ID), "Owner"),
                fileIn = nullableStableId(field(item, FILE_IN), "filing Item"),
                partOf = nullableStableId(field(item, PART_OF), "assembly Item"),
                details = array(field(item, DETAILS)).map(::detail),
            ),
            photos = array(field(item, PHOTOS)).map(::photo),
        )
    }

    private fun photo(value: JsonElement): RetainedPhoto {
        val item = record(value, setOf(ID, BLOB_ID, MEDIA_TYPE), context = "retained Add Photo")
        // An unknown media type throws here rather than falling back to a default entry.
        val media = RetainedPhotoMedia.entries.firstOrNull { it.wireName == text(field(item, MEDIA_TYPE)) }
            ?: throw IllegalArgumentException("Invalid retained Add Photo media type")
        return RetainedPhoto(
            id = stableId(field(item, ID), "Photo"),
            blobId = blobId(field(item, BLOB_ID)),
            media = media,
        )
    }

    /**
     * Reads the staged photo from the shot key: exactly id and bytes, with bytes as Base64 text
     * decoded at read time.
     */
    private fun draftPhoto(value: JsonObject): RetainedDraftPhoto {
        exact(value, setOf(ID, BYTES), context = "retained Add staged Photo")
        return RetainedDraftPhoto(
            id = stableId(field(value, ID), "staged Photo"),
            bytes = RetainedBytes(image(text(field(value, BYTES)))),
        )
    }

    /**
     * definition_id is read before the key check because it decides the key set. A missing
     * definition_id throws from field, a null one makes label required, and a set one makes label
     * a rejected extra. For example, a null definition with label "Colour" passes, while the same
     * object with a valid definition id fails.
     */
    private fun detail(value: JsonElement): RetainedItemDetail {
        val item = objectValue(value, "retained Add Detail")
        val definitionId = nullableStableId(field(item, DEFINITION_ID), "Definition")
        val required = setOf(ID, DEFINITION_ID, VALUE) + if (definitionId == null) setOf(LABEL) else emptySet()
        exact(item, required, setOf(CHOICES), "retained Add Detail")
        return RetainedItemDetail(
            id = stableId(field(item, ID), "Detail"),
            definitionId = definitionId,
            label = if (definitionId == null) text(field(item, LABEL)) else null,
            value = detailValue(field(item, VALUE)),
            choices = item[CHOICES]?.let { array(it).map(::choice) },
        )
    }

    /**
     * The control string picks both the variant and its exact key set. For example, control
     * "number" with decimal "2.5" and unit null reads as Number("2.5", null). Leaving out unit
     * fails, even though its value may be null.
     */
    private fun detailValue(value: JsonElement): RetainedDetailValue {
        val item = objectValue(value, "retained Detail value")
        return when (text(field(item, CONTROL))) {
            "choice" -> {
                exact(item, setOf(CONTROL, CHOICE_ID), context = "retained choice Detail")
                RetainedDetailValue.Choice(stableId(field(item, CHOICE_ID), "Choice"))
            }
            "number" -> {
                exact(item, setOf(CONTROL, DECIMAL, UNIT), context = "retained number Detail")
                RetainedDetailValue.Number(text(field(item, DECIMAL)), nullableText(field(item, UNIT)))
            }
            "date" -> {
                exact(item, setOf(CONTROL, DATE), context = "retained date Detail")
                RetainedDetailValue.Date(text(field(item, DATE)))
            }
            "text" -> {
                exact(item, setOf(CONTROL, TEXT), context = "retained text Detail")
                RetainedDetailValue.Text(text(field(item, TEXT)))
            }
            "boolean" -> {
                exact(item, setOf(CONTROL, VALUE), context = "retained boolean Detail")
                // Boolean details reuse the value key and require a real JSON boolean, not the
                // text "true".
                RetainedDetailValue.BooleanValue(flag(field(item, VALUE)))
            }
            else -> throw IllegalArgumentException("Invalid retained Detail control")
        }
    }

    /**
     * definition_id is always written, as JSON null when absent, because the reader requires the
     * key; label and choices are written only when non-null.
     */
    private fun detail(value: RetainedItemDetail): JsonObject = JsonObject().apply {
        addProperty("id", value.id)
        add("definition_id", value.definitionId.json())
        value.label?.let { addProperty("label", it) }
        add("value", detailValue(value.value))
        value.choices?.let { choices ->
            add("choices", JsonArray().also { output -> choices.forEach { output.add(choice(it)) } })
        }
    }

    /**
     * Each branch writes control plus exactly the keys its reader branch expects. TEXT serves as
     * both the control name and the key, and unit is written as JSON null when absent because the
     * reader requires it.
     */
    private fun detailValue(value: RetainedDetailValue): JsonObject = JsonObject().apply {
        when (value) {
            is RetainedDetailValue.Text -> {
                addProperty(CONTROL, TEXT)
                addProperty(TEXT, value.text)
            }
            is RetainedDetailValue.Number -> {
                addProperty(CONTROL, "number")
                addProperty(DECIMAL, value.decimal)
                add(UNIT, value.unit.json())
            }
            is RetainedDetailValue.Date -> {
                addProperty(CONTROL, "date")
                addProperty(DATE, value.date)
            }
            is RetainedDetailValue.BooleanValue -> {
                addProperty(CONTROL, "boolean")
                addProperty(VALUE, value.value)
            }
            is RetainedDetailValue.Choice -> {
                addProperty(CONTROL, "choice")
                addProperty(CHOICE_ID, value.choiceId)
            }
        }
    }

    /**
     * retired is optional: absent reads as null, not false. The writer below omits it when null,
     * so true, false and null all survive a round trip.
     */
    private fun choice(value: JsonElement): RetainedChoiceOption {
        val item = record(value, setOf(ID, LABEL), setOf(RETIRED), "retained Detail Choice")
        return RetainedChoiceOption(
            stableId(field(item, ID), "Choice"),
            text(field(item, LABEL)),
            item[RETIRED]?.let(::flag),
        )
    }

    private fun choice(value: RetainedChoiceOption): JsonObject = JsonObject().apply {
        addProperty("id", value.id)
        addProperty("label", value.label)
        value.retired?.let { addProperty("retired", it) }
    }

    /**
     * values and options are parallel arrays of the same non-zero length, and display i is paired
     * with option i. Two values with three options fail, and so do two empty arrays.
     */
    private fun conflict(value: JsonElement): AiFactConflict {
        val item = record(value, setOf(LABEL, VALUES, OPTIONS), context = "retained AI fact conflict")
        val displays = array(field(item, VALUES)).map(::text)
        val options = array(field(item, OPTIONS)).map(::detail)
        require(displays.size == options.size && options.isNotEmpty()) { "Invalid retained AI fact choices" }
        return AiFactConflict(text(field(item, LABEL)), options.mapIndexed { index, option -> AiFactChoice(option, displays[index]) })
    }

    /**
     * Accepts only these four lowercase names; any other spelling, including a change of case,
     * throws.
     */
    private fun status(value: String) = when (value) {
        "editing" -> RetainedAddStatus.Editing
        "needs_attention" -> RetainedAddStatus.NeedsAttention
        "saved" -> RetainedAddStatus.Saved
        "discarded" -> RetainedAddStatus.Discarded
        else -> throw IllegalArgumentException("Invalid retained Add status")
    }

    /**
     * Runs the object check and then the key-set check, returning the object for field lookups.
     */
    private fun record(
        value: JsonElement,
        required: Set<String>,
        optional: Set<String> = emptySet(),
        context: String,
    ): JsonObject {
        val item = objectValue(value, context)
        exact(item, required, optional, context)
        return item
    }

    private fun exact(
        object_: JsonObject,
        required: Set<String>,
        optional: Set<String> = emptySet(),
        context: String,
    ) {
        // Passes only when every required key is present and no key falls outside required or
        // optional. With required {id, label} and optional {retired}, {id, label, retired} passes,
        // while {id} or {id, label, extra} fails.
        require(object_.keySet().let { it.containsAll(required) && it.all { name -> name in required || name in optional } }) {
            "Invalid $context fields"
        }
    }
    /**
     * A key present with JSON null returns that null element, which the nullable readers accept;
     * only a missing key throws here.
     */
    private fun field(object_: JsonObject, name: String) =
        object_[name] ?: throw IllegalArgumentException("Missing retained Add field")

    private fun objectValue(value: JsonElement, context: String): JsonObject {
        require(value.isJsonObject) { "Invalid $context object" }
        return value.asJsonObject
    }

    private fun nullableObject(value: JsonElement) =
        if (value.isJsonNull) null else objectValue(value, "retained Add")

    private fun array(value: JsonElement): JsonArray {
        require(value.isJsonArray) { "Invalid retained Add list" }
        return value.asJsonArray
    }

    /**
     * Only JSON strings pass; numbers and booleans are rejected even though Gson could render them
     * as text.
     */
    private fun text(value: JsonElement): String {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString) { "Invalid retained Add text" }
        return value.asString
    }

    private fun nullableText(value: JsonElement) = if (value.isJsonNull) null else text(value)

    private fun flag(value: JsonElement): Boolean {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) { "Invalid retained Add flag" }
        return value.asBoolean
    }

    /**
     * Regex.matches needs the whole string to match, so the identity must be exactly 32 lowercase
     * hex characters; uppercase letters or a 31-character value fail.
     */
    private fun stableId(value: JsonElement, kind: String) =
        text(value).also { require(ID_PATTERN.matches(it)) { "Invalid retained $kind identity" } }

    private fun nullableStableId(value: JsonElement, kind: String) =
        if (value.isJsonNull) null else stableId(value, kind)

    /**
     * Blob identities are twice as long: exactly 64 lowercase hex characters.
     */
    private fun blobId(value: JsonElement) =
        text(value).also { require(BLOB_ID_PATTERN.matches(it)) { "Invalid retained blob identity" } }

    /**
     * Uses the basic Base64 decoder, which rejects characters outside the standard alphabet, such
     * as line breaks. The failure is rethrown with a fixed message and without the original cause.
     */
    private fun image(value: String) = try {
        Base64.getDecoder().decode(value)
    } catch (error: IllegalArgumentException) {
        throw IllegalArgumentException("Invalid retained Add image")
    }

    /**
     * Null becomes JsonNull, so nullable keys are still written.
     */
    private fun String?.json(): JsonElement = this?.let(::JsonPrimitive) ?: JsonNull.INSTANCE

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
    /**
     * Top-level key sets for a draft; exact rejects any key found in neither set.
     */
    private val REQUIRED = setOf(ITEM, ITEM_SETUP, STATUS, ERROR, SHOT, CONFLICTS)
    private val OPTIONAL = setOf(SOURCE_BASE64, CROP, CROP_PENDING, EDITOR_JSON, EDITOR_ERROR, ANALYSIS_ORIGIN_JSON, CORRECTION)
    private const val ID = "id"
    private const val NAME = "name"
    private const val DESCRIPTION = "description"
    private const val KIND_ID = "kind_id"
    private const val OWNER_ID = "owner_id"
    private const val FILE_IN = "file_in"
    private const val PART_OF = "part_of"
    private const val DETAILS = "details"
    private const val PHOTOS = "photos"
    private val ITEM_FIELDS = setOf(ID, NAME, DESCRIPTION, KIND_ID, OWNER_ID, FILE_IN, PART_OF, DETAILS, PHOTOS)
    private val EDITABLE_FIELDS = setOf(NAME, DESCRIPTION, KIND_ID, OWNER_ID, FILE_IN, PART_OF, DETAILS)
    private const val BLOB_ID = "blob_id"
    private const val MEDIA_TYPE = "media_type"
    private const val DEFINITION_ID = "definition_id"
    private const val LABEL = "label"
    private const val CHOICES = "choices"
    private const val CONTROL = "control"
    private const val BYTES = "bytes"
    private const val TEXT = "text"
    private const val DECIMAL = "decimal"
    private const val UNIT = "unit"
    private const val DATE = "date"
    private const val VALUE = "value"
    private const val CHOICE_ID = "choice_id"
    private const val RETIRED = "retired"
    private const val VALUES = "values"
    private const val OPTIONS = "options"
    private val ID_PATTERN = Regex("[0-9a-f]{32}")
    private val BLOB_ID_PATTERN = Regex("[0-9a-f]{64}")
    /**
     * Key under which modelContext lists the draft views.
     */
    private const val CURRENT_DRAFTS = "current_drafts"
}
