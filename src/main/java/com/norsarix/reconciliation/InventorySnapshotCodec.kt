/*
 * Turns an InventorySnapshot into a Gson JsonObject tree. inventory builds the top-level document
 * and hands owners, items, filings, details, values and photos to the private encode extensions
 * below it. Setup and choices go through toWire, and associations through
 * RelationshipProjectionCodec. Most nullable fields are written as explicit JSON null rather than
 * left out; detail label and choices are the exceptions and are removed when null. Each detail
 * starts from a copy of its retained envelope, so keys the snapshot does not model pass through
 * unchanged. The object holds no state.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Encodes retained snapshot state in the inventory wire shape. */
object InventorySnapshotCodec {
    /**
     * Owners, items and associations become objects keyed by their identifiers, in the iteration
     * order of the snapshot maps, while deleted item ids become a plain string array. Schema is
     * fixed at 2, the same value Inventory.toWire writes.
     */
    fun inventory(value: InventorySnapshot): JsonObject = document(
        SCHEMA to JsonPrimitive(2),
        INVENTORY_ID to JsonPrimitive(value.id),
        INVENTORY_NAME to JsonPrimitive(value.name),
        SETUP to value.setup.toWire(),
        OWNERS to JsonObject().also { owners ->
            value.owners.forEach { (identifier, owner) -> owners.add(identifier, owner.encode()) }
        },
        DEFAULT_OWNER_ID to JsonPrimitive(value.defaultOwnerId),
        ITEMS to JsonObject().also { items ->
            value.items.forEach { (identifier, item) -> items.add(identifier, item.encode()) }
        },
        ASSOCIATIONS to JsonObject().also { associations ->
            value.associations.forEach { (identifier, association) ->
                associations.add(identifier, RelationshipProjectionCodec.association(association))
            }
        },
        DELETED_IDS to JsonArray().also { deleted -> value.deletedItemIds.forEach(deleted::add) },
    )

    /**
     * A missing personId is written as JSON null, so the person_id key is present on every owner.
     */
    private fun SnapshotOwner.encode(): JsonObject = document(
        NAME to JsonPrimitive(name),
        PERSON_ID to (personId?.let(::JsonPrimitive) ?: JsonNull.INSTANCE),
    )

    private fun SnapshotItem.encode(): JsonObject = document(
        ID to JsonPrimitive(id),
        NAME to JsonPrimitive(name),
        DESCRIPTION to JsonPrimitive(description),
        OWNER_ID to JsonPrimitive(ownerId),
        KIND_ID to JsonPrimitive(kindId),
        FILE_IN to filing.encode(),
        PART_OF to (partOf?.let(::JsonPrimitive) ?: JsonNull.INSTANCE),
        DETAILS to details(details),
        PHOTOS to photos(photos),
    )

    /**
     * file_in takes one of three shapes: null for the inventory root, a bare item id for InItem,
     * or an object such as {"needs_location": deletedItemId} when the item's container was
     * deleted.
     */
    private fun SnapshotFiling.encode(): JsonElement = when (this) {
        SnapshotFiling.InventoryRoot -> JsonNull.INSTANCE
        is SnapshotFiling.InItem -> JsonPrimitive(itemId)
        is SnapshotFiling.NeedsLocation -> document(NEEDS_LOCATION to JsonPrimitive(deletedItemId))
    }

    fun details(values: List<SnapshotDetail>): JsonArray = JsonArray().apply {
        values.forEach { add(it.encode()) }
    }

    /**
     * deepCopy leaves the retained envelope untouched across repeated encodes, and the known
     * fields then overwrite any matching keys in the copy.
     */
    private fun SnapshotDetail.encode(): JsonObject = retainedEnvelope.deepCopy().apply {
        addProperty(ID, id)
        add(DEFINITION_ID, definitionId?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
        // A null label deletes any label key inherited from the envelope instead of writing null,
        // unlike definition_id, which is written as null.
        if (label == null) remove(LABEL) else addProperty(LABEL, label)
        add(VALUE, value.encode())
        val value = choices
        // Null choices remove the key, while an empty list still writes an empty array.
        if (value == null) {
            remove(CHOICES)
        } else {
            add(
                CHOICES,
                JsonArray().also { array -> value.forEach { array.add(it.toWire()) } },
            )
        }
    }

    /**
     * Each variant writes a control discriminator taken from ProjectedDetailControl's wireName,
     * followed by its own payload key. Number also writes unit, which is null when absent.
     */
    private fun ProjectedDetailValue.encode(): JsonObject = when (this) {
        is ProjectedDetailValue.Text -> document(
            CONTROL to JsonPrimitive(ProjectedDetailControl.Text.wireName),
            TEXT to JsonPrimitive(text),
        )
        is ProjectedDetailValue.Number -> document(
            CONTROL to JsonPrimitive(ProjectedDetailControl.Number.wireName),
            DECIMAL to JsonPrimitive(decimal),
            UNIT to (unit?.let(::JsonPrimitive) ?: JsonNull.INSTANCE),
        )
        is ProjectedDetailValue.Date -> document(
            CONTROL to JsonPrimitive(ProjectedDetailControl.Date.wireName),
            DATE to JsonPrimitive(date),
        )
        is ProjectedDetailValue.BooleanValue -> document(
            CONTROL to JsonPrimitive(ProjectedDetailControl.BooleanValue.wireName),
            BOOLEAN_VALUE to JsonPrimitive(value),
        )
        is ProjectedDetailValue.Choice -> document(
            CONTROL to JsonPrimitive(ProjectedDetailControl.Choice.wireName),
            CHOICE_ID to JsonPrimitive(choiceId),
        )
    }

    fun photos(values: List<SnapshotPhoto>): JsonArray = JsonArray().apply { values.forEach { add(photo(it)) } }

    fun photo(value: SnapshotPhoto): JsonObject = document(
        ID to JsonPrimitive(value.id),
        BLOB_ID to JsonPrimitive(value.blobId),
        MEDIA_TYPE to JsonPrimitive(value.mediaType),
    )

    private const val SCHEMA = "schema"
    private const val INVENTORY_ID = "inventory_id"
    private const val INVENTORY_NAME = "name"
    private const val SETUP = "setup"; private const val OWNERS = "owners"
    private const val DEFAULT_OWNER_ID = "default_owner_id"; private const val ITEMS = "items"; private const val DELETED_IDS = "deleted_ids"
    private const val ASSOCIATIONS = "associations"
    private const val NAME = "name"; private const val PERSON_ID = "person_id"
    private const val ID = "id"; private const val DESCRIPTION = "description"
    private const val OWNER_ID = "owner_id"; private const val KIND_ID = "kind_id"
    private const val FILE_IN = "file_in"; private const val NEEDS_LOCATION = "needs_location"
    private const val PART_OF = "part_of"; private const val DETAILS = "details"
    private const val DEFINITION_ID = "definition_id"; private const val LABEL = "label"
    private const val VALUE = "value"; private const val CHOICES = "choices"
    private const val CONTROL = "control"; private const val TEXT = "text"
    private const val DECIMAL = "decimal"; private const val UNIT = "unit"
    /**
     * BOOLEAN_VALUE shares the string "value" with VALUE, but it is written inside the nested
     * value object, so the two never meet in one object. INVENTORY_NAME and NAME likewise share
     * "name" at different levels.
     */
    private const val DATE = "date"; private const val BOOLEAN_VALUE = "value"
    private const val CHOICE_ID = "choice_id"; private const val PHOTOS = "photos"
    private const val BLOB_ID = "blob_id"; private const val MEDIA_TYPE = "media_type"
}
