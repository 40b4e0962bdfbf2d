/*
 * Turns Gson trees into typed Item inputs and rejects malformed shapes by raising Invalid with a
 * short code through requireWire. The editor read is shared: complete and correctionDraft both run
 * editor first and then add their own members. detail and detailValueWithChoiceMark together
 * decode one detail, and choices and photos enforce their own member sets. For some fields, such
 * as ids, kind_id, file_in and part_of, staged or FieldRead records a rejection instead of
 * throwing, so one bad value does not abort the whole read.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Decodes and validates Item input from its JSON wire form. */
object ItemInputCodec {
    /**
     * Only kind_id and the details array are strict. Each entry is classified by
     * draftDefinitionReference, which never throws, so a bad entry becomes Malformed or Unmatched
     * instead of failing the call.
     */
    fun draftDefinitionReferences(value: JsonElement): DraftDefinitionReferencesInput {
        val record = value.obj()
        val kindId = KindId(record.required("kind_id").text())
        return DraftDefinitionReferencesInput(kindId = kindId, references = record.required("details").arr().map { it.draftDefinitionReference() })
    }

    /**
     * Every member is optional, and an absent one gives null. needsDedicatedIntent is true when
     * any key falls outside EditorMembers, so an input holding name and kind_id yields true.
     */
    fun editor(value: JsonElement): ItemEditorInput {
        requireWire(value.isJsonObject, "editor_object")
        val record = value.asJsonObject
        return ItemEditorInput(
            name = record.optionalText("name"),
            description = record.optionalText("description"),
            photos = record["photos"]?.let { photos(it) },
            ownerId = record["owner_id"]?.let { OwnerId(it.id()) },
            details = record["details"]?.let { details(it) },
            needsDedicatedIntent = record.keySet().any { it !in EditorMembers })
    }

    /**
     * The deep copy leaves retainedItem untouched. Only kind_id and details are overwritten, and
     * every other retained member passes through unchanged.
     */
    fun withKindAndDetails(retainedItem: JsonObject, kindId: KindId, details: List<ItemDetail>): JsonObject =
        retainedItem.deepCopy().apply {
            addProperty("kind_id", kindId.value)
            add("details", JsonArray().apply { details.forEach { add(it.toWire()) } })
        }

    /**
     * editor runs before exact, so a wrongly typed editor member fails with its editor code first.
     * The checkNotNull calls assume all five editor members were present.
     */
    fun complete(value: JsonElement): CompleteItemInput {
        val editor = editor(value)
        value.exact(*CompleteItemMembers, code = "item_fields")
        val record = value.asJsonObject
        val rawId = record.required("id")
        val identity = rawId.stringOrNull()
        // The id is read twice. This FieldRead takes any string as is, while the staged read below
        // applies id(), so the two can disagree.
        val itemId = if (identity != null) FieldRead.Value(ItemId(identity)) else FieldRead.Rejected("item_identity")
        return CompleteItemInput(
            itemId,
            staged { ItemId(rawId.id()) },
            checkNotNull(editor.name),
            checkNotNull(editor.description),
            checkNotNull(editor.ownerId),
            staged { KindId(record.required("kind_id").id()) },
            filing(record.required("file_in")),
            record.required("part_of").optionalItemId(),
            checkNotNull(editor.details),
            checkNotNull(editor.photos))
    }

    /**
     * Unlike complete, details is mandatory here, and a missing one throws input_shape. The whole
     * root is deep-copied as retainedItem so withKindAndDetails can rebuild it later.
     */
    fun correctionDraft(value: JsonElement): CorrectionDraftItemInput {
        val root = value.obj()
        return CorrectionDraftItemInput(
            id = ItemId(root.required("id").id()),
            kindId = KindId(root.required("kind_id").id()),
            details = editor(value).details ?: throw Invalid("input_shape"),
            retainedItem = root.deepCopy())
    }

    fun details(value: JsonElement): List<ItemDetail> {
        requireWire(value.isJsonArray, "editor_details")
        return value.asJsonArray.map { detail(it) }
    }

    fun photos(value: JsonElement): List<Photo> {
        requireWire(value.isJsonArray, "item_photos")
        // Each photo id must be new to this set, so the second photo that repeats an id fails with
        // photo_identity_reused.
        val identities = linkedSetOf<PhotoId>()
        return value.asJsonArray.map {
            it.exact("id", "blob_id", "media_type", code = "photo_fields")
            val record = it.asJsonObject
            val id = PhotoId(record.required("id").id())
            requireWire(identities.add(id), "photo_identity_reused")
            val blobId = record.required("blob_id").stringOrNull()
            // The blob id must be exactly 64 lowercase hex characters. Uppercase or a 63-character
            // value is rejected.
            requireWire(blobId != null && Regex("[0-9a-f]{64}").matches(blobId), "blob_identity")
            // singleOrNull also fails when no wireName matches or when more than one does, and
            // both cases lead to photo_media_type.
            val mediaType = PhotoMedia.entries.singleOrNull { media -> media.wireName == record.required("media_type").stringOrNull() }
            requireWire(mediaType != null, "photo_media_type")
            Photo(id, BlobId(checkNotNull(blobId)), checkNotNull(mediaType))
        }
    }

    fun detailValue(value: JsonElement): DetailValue = value.detailValueWithChoiceMark().first

    /**
     * A JSON null files the item at Root. Any non-object value is read as an item id, and a bad
     * one is recorded through staged rather than thrown.
     */
    fun filing(value: JsonElement): ItemFilingInput = when {
        value.isJsonNull -> ItemFilingInput.Root
        value.isJsonObject -> {
            val record = value.asJsonObject
            val destination = record["needs_location"]?.stringOrNull()
            val destinationDraft =
                if (record.keySet() == setOf("needs_location") && destination != null)
                    FieldRead.Value(Filing.NeedsLocation(ItemId(destination)))
                else FieldRead.Rejected("invalid_needs_location")
            ItemFilingInput.NeedsLocation(destinationDraft)
        }
        else -> ItemFilingInput.InItem(staged { ItemId(value.id()) })
    }

    fun detail(value: JsonElement): ItemDetail {
        // Extra members are allowed here and end up in opaqueFields.
        requireWire(value.isJsonObject && value.asJsonObject.keySet().containsAll(listOf("id", "definition_id", "value")), "detail_shape")
        val record = value.asJsonObject
        val id = DetailId(record.required("id").id())
        val definitionId = record.required("definition_id")
        // A null definition_id marks an extra detail, which must carry a string label. Any other
        // definition_id must pass id() as a standard reference.
        val origin = if (definitionId.isJsonNull) {
            DetailOrigin.Extra(checkNotNull(record["label"]?.stringOrNull().also { requireWire(it != null, "detail_shape") }))
        } else {
            DetailOrigin.Standard(DefinitionId(definitionId.id()))
        }
        val targetValue = record.required("value").detailValueWithChoiceMark()
        val choices = record["choices"]?.choices()
        // A detail whose value uses the choice control needs a choices list when it is extra. A
        // standard detail may omit choices.
        requireWire(!targetValue.second || !definitionId.isJsonNull || choices != null, "detail_shape")
        // label counts as known only for extra details. On a standard detail it is kept in
        // opaqueFields with the other unrecognised members.
        val known = setOf("id", "definition_id", "value", "choices") +
            if (origin is DetailOrigin.Extra) setOf("label") else emptySet()
        return ItemDetail(
            id = id, origin = origin, value = targetValue.first, choices = choices,
            opaqueFields = record.entrySet().filter { it.key !in known }
                .associate { it.key to it.value.deepCopy() })
    }

    /** The second value tells whether the detail uses the choice control. */
    private fun JsonElement.detailValueWithChoiceMark(): Pair<DetailValue, Boolean> {
        requireWire(isJsonObject, "detail_shape")
        val record = asJsonObject
        val controlValue = record["control"]?.stringOrNull()
        requireWire(controlValue != null, "detail_shape")
        // An unknown control keeps a deep copy of the whole value as Unsupported with no member
        // check, and it never counts as a choice.
        val control = DetailInputControl.fromWire(checkNotNull(controlValue)) ?: return DetailValue.Unsupported(record.deepCopy()) to false
        val eligibleChoice = control == DetailInputControl.Choice
        return when (control) {
            // Each known control admits exactly its own members through exact. For example, a text
            // value carrying a unit fails detail_shape.
            DetailInputControl.Text -> this.exact("control", "text", code = "detail_shape").run {
                DetailValue.Text(record.requiredText("text"))
            }
            DetailInputControl.Number -> this.exact("control", "decimal", "unit", code = "detail_shape").run {
                val unit = record.required("unit")
                requireWire(unit.isJsonNull || unit.stringOrNull() != null, "detail_shape")
                DetailValue.Number(decimal = record.requiredText("decimal"), unit = unit.stringOrNull())
            }
            DetailInputControl.Date -> this.exact("control", "date", code = "detail_shape").run {
                DetailValue.Date(record.requiredText("date"))
            }
            DetailInputControl.Boolean -> this.exact("control", "value", code = "detail_shape").run {
                val value = record.required("value")
                requireWire(value.isBoolean(), "detail_shape")
                DetailValue.Boolean(value.asBoolean)
            }
            DetailInputControl.Choice -> this.exact("control", "choice_id", code = "detail_shape").run {
                DetailValue.Choice(ChoiceId(record.requiredText("choice_id")))
            }
        } to eligibleChoice
    }

    private fun JsonElement.choices(): List<ChoiceOption> {
        requireWire(isJsonArray, "detail_shape")
        return asJsonArray.map {
            // Each option needs id and label and may add only retired. When retired is absent it
            // stays null rather than false.
            requireWire(
                it.isJsonObject && it.asJsonObject.keySet().containsAll(listOf("id", "label")) &&
                    it.asJsonObject.keySet().minus(setOf("id", "label", "retired")).isEmpty(),
                "detail_shape")
            val record = it.asJsonObject
            val label = record["label"]?.stringOrNull()
            val retired = record["retired"]
            requireWire(label != null && (retired == null || retired.isBoolean()), "detail_shape")
            ChoiceOption(ChoiceId(record.required("id").id()), checkNotNull(label), retired?.asBoolean)
        }
    }

    private fun JsonElement.draftDefinitionReference(): DraftDefinitionReferenceInput {
        // This never throws. A non-object or a missing definition_id is Malformed, a null is
        // Extra, and a non-string is Unmatched.
        if (!isJsonObject) return DraftDefinitionReferenceInput.Malformed
        val definition = asJsonObject["definition_id"] ?: return DraftDefinitionReferenceInput.Malformed
        if (definition.isJsonNull) return DraftDefinitionReferenceInput.Extra
        val text = definition.stringOrNull() ?: return DraftDefinitionReferenceInput.Unmatched
        return DraftDefinitionReferenceInput.Standard(DefinitionId(text))
    }

    /**
     * An absent member gives null. A present member for which stringOrNull yields null raises
     * editor_text.
     */
    private fun JsonObject.optionalText(member: String): String? = this[member]?.also {
        requireWire(it.stringOrNull() != null, "editor_text")
    }?.asString

    private fun JsonObject.requiredText(member: String): String {
        val value = required(member)
        requireWire(value.stringOrNull() != null, "detail_shape")
        return value.asString
    }

    private fun JsonElement.optionalItemId(): WireField<ItemId?> =
        if (isJsonNull) WireField.Value(null) else staged { ItemId(id()) }

    /**
     * Only Invalid is turned into Rejected with its code. Any other exception thrown inside read
     * still propagates.
     */
    private fun <T> staged(read: () -> T): WireField<T> = try {
        WireField.Value(read())
    } catch (error: Invalid) {
        WireField.Rejected(error.code)
    }

    /**
     * Only a missing key throws input_shape. An explicit JSON null comes back as a JsonNull
     * element for the caller to judge.
     */
    internal fun JsonObject.required(member: String): JsonElement = this[member] ?: throw Invalid("input_shape")

    /**
     * Keys outside this set don't fail editor. They only set needsDedicatedIntent.
     */
    private val EditorMembers = setOf("name", "description", "owner_id", "details", "photos")
    private val CompleteItemMembers = arrayOf("id", "name", "description", "owner_id", "kind_id", "file_in", "part_of", "details", "photos")
}
