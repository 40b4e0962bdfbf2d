/*
 * Converts Item editor data between storage documents, strict JSON, and typed editor values.
 * Snapshots are built from an EditorSnapshotDocument or from JSON read through
 * DetailManagementCodec. Editor changes go to a storage document or to JSON. Drafts are kept as an
 * encoded string with a schema number and restored from it. Every JSON decoder goes through
 * record, which rejects non-objects, missing keys and unknown keys, and then reads each field with
 * a typed reader that throws IllegalArgumentException on the wrong JSON kind. The change and draft
 * encoders decode their own output again and fail unless it round-trips.
 */
package com.norsarix.app.ui.editor

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.app.ai.RetainedAddDraftCodec
import com.norsarix.app.data.model.SetupDraftCodec
import com.norsarix.reconciliation.DetailReadRow
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.EditorChangesDocument
import com.norsarix.storage.EditorSnapshotDocument
import com.norsarix.storage.Store

/** Strict canonical codec for Item editor snapshots, typed editor changes, and retained drafts. */
object ItemEditorCodec {
    /**
     * Owners follow the iteration order of the inventory owners map. Unlike the JSON overload,
     * this does not cross-check rows against the Item's detail ids.
     */
    fun snapshot(value: EditorSnapshotDocument): ItemEditorSnapshot = ItemEditorSnapshot(
        itemId = value.item.id,
        name = value.item.name,
        description = value.item.description,
        ownerId = value.item.ownerId,
        owners = value.inventory.owners.values.map { ItemEditorOwner(it.id, it.name) },
        kindLabel = value.kindLabel,
        rows = rows(value.rows),
    )

    /**
     * No identity check happens here, unlike encodeChanges; each detail is converted only by
     * RetainedAddDraftCodec.storageDetail.
     */
    fun storageChanges(value: ItemEditorChanges): EditorChangesDocument = EditorChangesDocument(
        name = value.name,
        description = value.description,
        ownerId = value.ownerId,
        details = value.details.map { document -> RetainedAddDraftCodec.storageDetail(document) }
    )

    fun snapshot(value: JsonElement): ItemEditorSnapshot {
        val record = record(value, SNAPSHOT_FIELDS, "Item editor snapshot")
        val item = DetailManagementCodec.snapshotItem(field(record, ITEM))
        val owners = DetailManagementCodec.editorOwners(field(record, OWNERS))
        val rows = rows(field(record, ROWS))
        val projectedDetailIds = rows.mapNotNull(ItemEditorRow::detailId)
        // Rows without a detailId are dropped by mapNotNull and never count as repeats; detail ids
        // [a, a] give a list size of 2 against a set size of 1 and are rejected.
        require(projectedDetailIds.size == projectedDetailIds.toSet().size) { "Repeated editor Detail" }
        // This is a set comparison, so row order is free, but each Item detail needs a row and
        // each row id must belong to the Item; Item details {a, b} with rows for only a fail.
        require(projectedDetailIds.toSet() == item.detailIds.toSet()) { "Item editor rows do not describe the Item" }
        return ItemEditorSnapshot(
            item.id, item.name, item.description, item.ownerId, owners,
            text(field(record, KIND_LABEL)), rows
        )
    }

    /**
     * The input must be a JSON array, and each element is parsed by DetailManagementCodec.row
     * before wrapping.
     */
    fun rows(value: JsonElement): List<ItemEditorRow> = array(value).map { element ->
        ItemEditorRow.from(DetailManagementCodec.row(element))
    }

    fun rows(value: List<DetailReadRow>): List<ItemEditorRow> =
        DetailManagementCodec.rows(value).map(ItemEditorRow::from)

    /**
     * The string is produced only after encodeDraft's round-trip check passes.
     */
    fun retain(draft: ItemEditorDraft): String = Store.encoded(encodeDraft(draft))

    /**
     * Throws if the decoded value has unknown or missing keys or a schema other than
     * SCHEMA_VERSION.
     */
    fun restore(value: String): ItemEditorDraft = decodeDraft(Wire.decode(value))

    /**
     * The owner id is checked before encoding. The decoded copy is compared with equals, so any
     * detail that RetainedAddDraftCodec cannot reproduce exactly makes this throw.
     */
    fun encodeChanges(changes: ItemEditorChanges): JsonObject = objectOf(
        NAME to JsonPrimitive(changes.name),
        DESCRIPTION to JsonPrimitive(changes.description),
        OWNER_ID to JsonPrimitive(changes.ownerId.checkedId("Owner")),
        DETAILS to changes.details.array(RetainedAddDraftCodec::encodeDetail)
    ).also { encoded ->
        require(decodeChanges(encoded) == changes) { "Invalid typed Item editor changes" }
    }

    /**
     * Requires exactly the four CHANGES_FIELDS keys.
     */
    fun decodeChanges(value: JsonElement): ItemEditorChanges {
        val record = record(value, CHANGES_FIELDS, "Item editor changes")
        return ItemEditorChanges(
            name = text(field(record, NAME)),
            description = text(field(record, DESCRIPTION)),
            ownerId = id(field(record, OWNER_ID), "Owner"),
            details = array(field(record, DETAILS)).map(RetainedAddDraftCodec::decodeDetail)
        )
    }

    /**
     * Ids are not checked while the draft is built, apart from the row ids. The check decodes the
     * result, re-serializes it, and compares strings, so an id that fails checkedId or any value
     * that does not re-encode identically is rejected.
     */
    private fun encodeDraft(draft: ItemEditorDraft): JsonObject = objectOf(
        SCHEMA to JsonPrimitive(SCHEMA_VERSION),
        ACTION_ID to JsonPrimitive(draft.actionId),
        ITEM_ID to JsonPrimitive(draft.itemId),
        NAME to JsonPrimitive(draft.name),
        DESCRIPTION to JsonPrimitive(draft.description),
        OWNER_ID to JsonPrimitive(draft.ownerId),
        OWNERS to draft.owners.array(::owner),
        KIND_LABEL to JsonPrimitive(draft.kindLabel),
        ROWS to draft.rows.array(::row),
        ATTEMPTED to JsonPrimitive(draft.attempted)
    ).also { encoded ->
        require(serializeWithoutValidation(decodeDraft(encoded)) == Store.encoded(encoded)) {
            "Invalid typed Item editor draft"
        }
    }

    private fun decodeDraft(value: JsonElement): ItemEditorDraft {
        val record = record(value, DRAFT_FIELDS, "saved Item editor draft")
        // wholeNumber must yield exactly 1, and any other schema number is refused.
        require(wholeNumber(field(record, SCHEMA)) == SCHEMA_VERSION) { "Unsupported Item editor draft schema" }
        return ItemEditorDraft(
            actionId = id(field(record, ACTION_ID), "action"),
            itemId = id(field(record, ITEM_ID), "Item"),
            name = text(field(record, NAME)),
            description = text(field(record, DESCRIPTION)),
            ownerId = id(field(record, OWNER_ID), "Owner"),
            owners = array(field(record, OWNERS)).map(::owner),
            kindLabel = text(field(record, KIND_LABEL)),
            rows = array(field(record, ROWS)).map(::row),
            attempted = flag(field(record, ATTEMPTED))
        )
    }

    /**
     * Must write the same keys in the same order as encodeDraft. JsonObject keeps insertion order,
     * so any drift makes encodeDraft's string comparison reject drafts.
     */
    private fun serializeWithoutValidation(draft: ItemEditorDraft): String = Store.encoded(objectOf(
        SCHEMA to JsonPrimitive(SCHEMA_VERSION),
        ACTION_ID to JsonPrimitive(draft.actionId),
        ITEM_ID to JsonPrimitive(draft.itemId),
        NAME to JsonPrimitive(draft.name),
        DESCRIPTION to JsonPrimitive(draft.description),
        OWNER_ID to JsonPrimitive(draft.ownerId),
        OWNERS to draft.owners.array(::owner),
        KIND_LABEL to JsonPrimitive(draft.kindLabel),
        ROWS to draft.rows.array(::row),
        ATTEMPTED to JsonPrimitive(draft.attempted)
    ))

    private fun owner(value: ItemEditorOwner): JsonObject = objectOf(
        ID to JsonPrimitive(value.id),
        NAME to JsonPrimitive(value.name)
    )

    /**
     * Requires exactly the id and name keys, and the id must pass the entity id check.
     */
    private fun owner(value: JsonElement): ItemEditorOwner {
        val record = record(value, OWNER_FIELDS, "saved editor Owner")
        return ItemEditorOwner(id(field(record, ID), "Owner"), text(field(record, NAME)))
    }

    /**
     * The detail and definition ids are checked when they are not null. A null value or a null
     * date precision is written as explicit JSON null.
     */
    private fun row(value: ItemEditorRow): JsonObject = objectOf(
        DETAIL_ID to nullableId(value.detailId, "Detail"),
        DEFINITION_ID to nullableId(value.definitionId, "Definition"),
        LABEL to JsonPrimitive(value.label),
        CONTROL to JsonPrimitive(value.control.wireName),
        RECOMMENDED to JsonPrimitive(value.recommended),
        QUANTITY to nullableText(value.quantity),
        CHOICES to value.choices.array(SetupDraftCodec::encodeChoice),
        VALUE to (value.value?.let(RetainedAddDraftCodec::encodeDetailValue) ?: JsonNull.INSTANCE),
        DATE_PRECISION to nullableText(value.datePrecision?.wireName)
    ).also { encoded ->
        when (val unit = value.initialUnit) {
            // Absent leaves the key out, while Present(null) writes an explicit null, so decoding
            // can tell the two apart.
            DetailInitialUnit.Absent -> Unit
            is DetailInitialUnit.Present -> encoded.add(INITIAL_UNIT, nullableText(unit.unit))
        }
    }

    private fun row(value: JsonElement): ItemEditorRow {
        // initial_unit is the only optional key; every other row key must be present, even when
        // its value is null.
        val record = record(value, ROW_FIELDS, setOf(INITIAL_UNIT), "saved editor Detail row")
        val controlName = text(field(record, CONTROL))
        // Matched by wireName, and singleOrNull also fails if two entries share a wire name.
        val control = DetailControl.entries.singleOrNull { control -> control.wireName == controlName }
            ?: throw IllegalArgumentException("Invalid saved editor Detail control")
        return ItemEditorRow(
            detailId = nullableId(field(record, DETAIL_ID), "Detail"),
            definitionId = nullableId(field(record, DEFINITION_ID), "Definition"),
            label = text(field(record, LABEL)),
            control = control,
            recommended = flag(field(record, RECOMMENDED)),
            quantity = nullableText(field(record, QUANTITY)),
            choices = array(field(record, CHOICES)).map(SetupDraftCodec::decodeChoice),
            value = field(record, VALUE).takeUnless(JsonElement::isJsonNull)
                ?.let(RetainedAddDraftCodec::decodeDetailValue),
            initialUnit = if (record.has(INITIAL_UNIT)) {
                // A key that is present with a JSON null becomes Present(null), not Absent.
                DetailInitialUnit.Present(nullableText(field(record, INITIAL_UNIT)))
            } else {
                DetailInitialUnit.Absent
            },
            datePrecision = nullableText(field(record, DATE_PRECISION))?.let { wire ->
                DatePrecision.entries.singleOrNull { it.wireName == wire }
                    ?: throw IllegalArgumentException("Invalid saved Date precision")
            }
        )
    }

    private fun record(value: JsonElement, required: Set<String>, context: String): JsonObject =
        record(value, required, emptySet(), context)

    private fun record(
        value: JsonElement,
        required: Set<String>,
        optional: Set<String>,
        context: String
    ): JsonObject {
        // Arrays, primitives and JSON null are all rejected here.
        require(value.isJsonObject) { "Invalid $context object" }
        val record = value.asJsonObject
        val fields = record.keySet()
        // With required {id, name}, the object {"id", "name", "x"} fails because of x, and {"id"}
        // fails for the missing name.
        require(fields.containsAll(required) && fields.all { it in required || it in optional }) {
            "Invalid $context fields"
        }
        return record
    }

    /**
     * record[name] is null only when the key is absent; an explicit JSON null comes back as
     * JsonNull, which the readers handle.
     */
    private fun field(record: JsonObject, name: String): JsonElement =
        requireNotNull(record[name]) { "Missing Item editor field" }

    private fun array(value: JsonElement): JsonArray {
        require(value.isJsonArray) { "Invalid Item editor list" }
        return value.asJsonArray
    }

    private fun text(value: JsonElement): String {
        // Numbers and booleans are refused even though asString could convert them.
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString) { "Invalid Item editor text" }
        return value.asString
    }

    /**
     * JSON null maps to null, and any other non-string still throws.
     */
    private fun nullableText(value: JsonElement): String? = value.takeUnless(JsonElement::isJsonNull)?.let(::text)

    private fun flag(value: JsonElement): Boolean {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) { "Invalid Item editor flag" }
        return value.asBoolean
    }

    /**
     * Reads the number's string form, so 1 passes, while 1.0, 1e0 or a value beyond Int range
     * fails.
     */
    private fun wholeNumber(value: JsonElement): Int {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber) { "Invalid Item editor whole number" }
        return value.asJsonPrimitive.asString.toIntOrNull() ?: throw IllegalArgumentException(
            "Invalid Item editor whole number"
        )
    }

    /**
     * The value must be a JSON string that also passes isEntityId.
     */
    private fun id(value: JsonElement, kind: String): String = text(value).checkedId(kind)

    private fun nullableId(value: JsonElement, kind: String): String? =
        value.takeUnless(JsonElement::isJsonNull)?.let { element -> id(element, kind) }

    private fun String.checkedId(kind: String): String {
        require(isEntityId()) { "Invalid editor $kind identity" }
        return this
    }

    /**
     * Encoding side of nullableId. null becomes JsonNull, and a non-null id is checked first.
     */
    private fun nullableId(value: String?, kind: String): JsonElement =
        value?.checkedId(kind)?.let(::JsonPrimitive) ?: JsonNull.INSTANCE

    private fun nullableText(value: String?): JsonElement = value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE

    /**
     * Keys are added in argument order, and a repeated name would replace the earlier value.
     */
    private fun objectOf(vararg fields: Pair<String, JsonElement>): JsonObject = JsonObject().apply {
        fields.forEach { (name, value) -> add(name, value) }
    }

    /**
     * Keeps source order, encoding one element per item.
     */
    private fun <T> Iterable<T>.array(encode: (T) -> JsonElement): JsonArray = JsonArray().also { array ->
        forEach { value -> array.add(encode(value)) }
    }

    /**
     * The only draft schema decodeDraft accepts.
     */
    private const val SCHEMA_VERSION = 1
    private const val SCHEMA = "schema"
    private const val ACTION_ID = "action_id"
    private const val ITEM_ID = "item_id"
    private const val NAME = "name"
    private const val DESCRIPTION = "description"
    private const val OWNER_ID = "owner_id"
    private const val OWNERS = "owners"
    private const val KIND_LABEL = "kind_label"
    private const val ROWS = "rows"
    private const val ATTEMPTED = "attempted"
    private const val DETAILS = "details"
    private const val ITEM = "item"
    private const val ID = "id"
    private const val DETAIL_ID = "detail_id"
    private const val DEFINITION_ID = "definition_id"
    private const val LABEL = "label"
    private const val CONTROL = "control"
    private const val RECOMMENDED = "recommended"
    private const val QUANTITY = "quantity"
    private const val INITIAL_UNIT = "initial_unit"
    private const val CHOICES = "choices"
    private const val VALUE = "value"
    private const val DATE_PRECISION = "date_precision"

    /**
     * These sets are exact key sets: record requires all of them and allows nothing else unless it
     * is passed as optional.
     */
    private val SNAPSHOT_FIELDS = setOf(ITEM, ROWS, OWNERS, KIND_LABEL)
    private val CHANGES_FIELDS = setOf(NAME, DESCRIPTION, OWNER_ID, DETAILS)
    private val DRAFT_FIELDS = setOf(
        SCHEMA, ACTION_ID, ITEM_ID, NAME, DESCRIPTION, OWNER_ID,
        OWNERS, KIND_LABEL, ROWS, ATTEMPTED
    )
    private val OWNER_FIELDS = setOf(ID, NAME)
    /**
     * initial_unit is left out because row passes it to record as the optional set.
     */
    private val ROW_FIELDS = setOf(
        DETAIL_ID, DEFINITION_ID, LABEL, CONTROL, RECOMMENDED,
        QUANTITY, CHOICES, VALUE, DATE_PRECISION
    )
}
