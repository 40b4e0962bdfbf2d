/*
 * Converts draft detail data between Gson JSON trees and domain types, with key names held in the
 * private constants at the end. The item reader throws Invalid("input_shape") when a required key
 * is absent or the kind is unknown. The entry, choice and value readers never throw; they only
 * lift raw fields out and flag whether the input was an object, leaving checks to the caller. The
 * writers build JSON objects for items and detail rows. The object holds no state between calls.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object DraftDetailWireCodec {
    fun item(value: JsonElement, setup: Setup): DraftItemInput {
        val input = value.obj()
        val id = input["id"]
        if (id == null) throw Invalid("input_shape")
        // The result is not kept.
        id.id()
        val kindWire = input["kind_id"]
        if (kindWire == null) throw Invalid("input_shape")
        val kindValue = kindWire.text()
        // A kind_id missing from setup.kinds fails with the same code as a missing key, so callers
        // cannot tell the two apart.
        val kind = setup.kinds[KindId(kindValue)] ?: throw Invalid("input_shape")
        val detailsWire = input["details"]
        if (detailsWire == null) throw Invalid("input_shape")
        // Detail elements are copied into a list unchecked; each one is read later through entry.
        val details = detailsWire.arr().toList()
        return DraftItemInput(kind = kind, entries = details)
    }

    fun item(value: DetailDraftItem): JsonObject = document(
        ID to JsonPrimitive(value.id),
        KIND to JsonPrimitive(value.kindId),
        DETAILS to InventorySnapshotCodec.details(value.details),
    )

    /**
     * Same pattern as choice and value below: keys are read without checking their JSON types.
     */
    fun entry(value: JsonElement): DraftEntryDocument {
        // Never throws. A non-object gives objectShape = false with every field null, leaving
        // validation to the caller. With Gson, an absent key reads as null but an explicit JSON
        // null reads as JsonNull.
        val object_ = value.takeIf { it.isJsonObject }?.asJsonObject
        return DraftEntryDocument(
            objectShape = object_ != null,
            definitionId = object_?.get(DEFINITION),
            id = object_?.get(ID),
            label = object_?.get(LABEL),
            value = object_?.get(VALUE),
            choices = object_?.get(CHOICES),
        )
    }

    fun choice(value: JsonElement): DraftChoiceDocument {
        val object_ = value.takeIf { it.isJsonObject }?.asJsonObject
        return DraftChoiceDocument(
            objectShape = object_ != null,
            id = object_?.get(ID),
            label = object_?.get(LABEL),
            retired = object_?.get(RETIRED),
        )
    }

    /**
     * Reads the boolean from the "value" key, since there is no "boolean" key.
     */
    fun value(value: JsonElement): DraftValueDocument {
        val object_ = value.takeIf { it.isJsonObject }?.asJsonObject
        return DraftValueDocument(
            objectShape = object_ != null,
            control = object_?.get(CONTROL),
            text = object_?.get(TEXT),
            decimal = object_?.get(DECIMAL),
            unit = object_?.get(UNIT),
            date = object_?.get(DATE),
            boolean = object_?.get(VALUE),
            choiceId = object_?.get(CHOICE_ID),
            retained = RetainedDraftField(value.deepCopy()),
        )
    }

    /**
     * Never throws: an unrecognised name such as "decimal" becomes Unsupported("decimal"), keeping
     * the raw string. TEXT and DATE serve both as control names here and as value keys.
     */
    fun control(value: String): DraftDetailControl = when (value) {
        TEXT -> DraftDetailControl.Text
        NUMBER -> DraftDetailControl.Number
        BOOLEAN -> DraftDetailControl.Boolean
        DATE -> DraftDetailControl.Date
        CHOICE -> DraftDetailControl.Choice
        else -> DraftDetailControl.Unsupported(value)
    }

    /**
     * Missing optional fields are written as explicit JSON null, so every key except initial_unit
     * is always present. The row id goes under "detail_id", not "id".
     */
    fun encode(value: DraftDetailRow): JsonObject {
        val object_ = document(
            DETAIL to (value.id?.toWire() ?: JsonNull.INSTANCE),
            DEFINITION to (value.definitionId?.let { JsonPrimitive(it.value) } ?: JsonNull.INSTANCE),
            LABEL to value.label.toWire(),
            CONTROL to JsonPrimitive(value.control.wireName),
            RECOMMENDED to JsonPrimitive(value.recommended),
            QUANTITY to (value.quantity?.let(::JsonPrimitive) ?: JsonNull.INSTANCE),
            CHOICES to when (val choices = value.choices) {
                // With no choices, an empty array is written rather than null.
                DraftChoices.Absent -> JsonArray()
                is DraftChoices.Present -> choices.retained.toWire()
            },
            VALUE to (value.value?.toWire() ?: JsonNull.INSTANCE),
            DISPLAY to JsonPrimitive(value.display),
            RETIRED_CHOICE to JsonPrimitive(value.retiredChoice),
        )
        // Three states: Unchanged leaves out initial_unit, Replace(null) writes "initial_unit":
        // null, and Replace("kg") writes "initial_unit": "kg".
        when (val initial = value.initialUnit) {
            Patch.Unchanged -> Unit
            is Patch.Replace -> object_.add(INITIAL_UNIT, initial.value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
        }
        return object_
    }

    /**
     * The readers and writers share these keys, so renaming one changes both directions.
     */
    private const val ID = "id"
    private const val KIND = "kind_id"
    private const val DETAILS = "details"
    private const val DETAIL = "detail_id"
    private const val DEFINITION = "definition_id"
    private const val LABEL = "label"
    private const val VALUE = "value"
    private const val CHOICES = "choices"
    private const val CONTROL = "control"
    private const val TEXT = "text"
    private const val DECIMAL = "decimal"
    private const val NUMBER = "number"
    private const val UNIT = "unit"
    private const val BOOLEAN = "boolean"
    private const val DATE = "date"
    private const val CHOICE_ID = "choice_id"
    private const val CHOICE = "choice"
    private const val RETIRED = "retired"
    private const val RECOMMENDED = "recommended"
    private const val QUANTITY = "quantity"
    private const val DISPLAY = "display"
    private const val RETIRED_CHOICE = "retired_choice"
    private const val INITIAL_UNIT = "initial_unit"
}
