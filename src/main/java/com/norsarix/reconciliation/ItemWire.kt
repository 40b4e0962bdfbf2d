/*
 * Turns item data into Gson JSON trees. Item.toWire builds the whole item: it calls
 * ItemDetail.toWire for each detail and Filing.toWire for its filing. ItemDetail.toWire in turn
 * uses DetailValue.toWire for its value and for each choice. Absent optional references are
 * written as explicit JSON nulls, while absent labels and choice lists leave their keys out.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Each known variant writes a "control" tag and its own payload field. For example, a Number
 * without a unit produces control "number", its decimal and "unit": null.
 */
fun DetailValue.toWire(): JsonObject = when (this) {
    is DetailValue.Text -> document("control" to JsonPrimitive("text"), "text" to JsonPrimitive(text))
    is DetailValue.Number -> document(
        "control" to JsonPrimitive("number"),
        "decimal" to JsonPrimitive(decimal),
        "unit" to (unit?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE),
    )
    is DetailValue.Date -> document("control" to JsonPrimitive("date"), "date" to JsonPrimitive(date))
    is DetailValue.Boolean -> document("control" to JsonPrimitive("boolean"), "value" to JsonPrimitive(value))
    is DetailValue.Choice -> document("control" to JsonPrimitive("choice"), "choice_id" to JsonPrimitive(choiceId.value))
    // Values of unknown controls are written back exactly as they were received.
    is DetailValue.Unsupported -> retained.deepCopy()
}

/**
 * Opaque fields go in first because JsonObject.add replaces an existing key. The known keys
 * written afterwards therefore win over any opaque entry with the same name.
 */
fun ItemDetail.toWire(): JsonObject = JsonObject().also { result ->
    // Fields this version does not understand are carried over first.
    opaqueFields.forEach { (field, value) -> result.add(field, value.deepCopy()) }
    result.addProperty("id", id.value)
    // The key is always present and holds null when there is no definition.
    result.add("definition_id", definitionId?.let { JsonPrimitive(it.value) } ?: JsonNull.INSTANCE)
    // Only an Extra origin writes a label, and a Standard origin leaves the key out.
    when (val origin = this.origin) {
        is DetailOrigin.Extra -> result.addProperty("label", origin.label)
        is DetailOrigin.Standard -> Unit
    }
    result.add("value", value.toWire())
    // A null choice list leaves out the "choices" key, while an empty list writes an empty array.
    choices?.let { choices -> result.add("choices", JsonArray().also { values -> choices.forEach { values.add(it.toWire()) } }) }
}

/**
 * The three cases take three JSON shapes: null for Root, a bare item id for InItem, and an object
 * keyed "needs_location" for NeedsLocation.
 */
fun Filing.toWire(): JsonElement = when (this) {
    Filing.Root -> JsonNull.INSTANCE
    is Filing.InItem -> JsonPrimitive(itemId.value)
    is Filing.NeedsLocation -> document("needs_location" to JsonPrimitive(deletedItemId.value))
}

/**
 * Photos are written inline as objects, with the media type given by its wire name.
 */
fun Item.toWire(): JsonObject = document(
    "id" to JsonPrimitive(recordedId.get().value),
    "name" to JsonPrimitive(name),
    "description" to JsonPrimitive(description),
    "owner_id" to JsonPrimitive(ownerId.value),
    "kind_id" to JsonPrimitive(kindId.value),
    "file_in" to fileIn.get().toWire(),
    "part_of" to (partOf?.let { JsonPrimitive(it.value) } ?: JsonNull.INSTANCE),
    "details" to JsonArray().also { values -> details.forEach { values.add(it.toWire()) } },
    "photos" to JsonArray().also { values ->
        photos.forEach { values.add(document("id" to JsonPrimitive(it.id.value), "blob_id" to JsonPrimitive(it.blobId.value), "media_type" to JsonPrimitive(it.media.wireName))) }
    },
)
