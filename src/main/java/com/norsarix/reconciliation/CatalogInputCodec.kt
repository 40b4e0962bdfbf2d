/*
 * Decodes the JSON of an inventory state into typed input records, one object level at a time.
 * Each function checks the object's field set against a fixed list under its own error code, then
 * hands the raw field elements to an input record. Field values are kept as JsonElement rather
 * than decoded further here. A missing field fails with input_shape, and a shape mismatch fails
 * with the code of the function that found it.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal object CatalogInputCodec {
    /**
     * Wire field names; several are shared across record shapes, such as name, label and id.
     */
    private const val SCHEMA = "schema"
    private const val INVENTORY_ID = "inventory_id"
    private const val NAME = "name"
    private const val SETUP = "setup"
    private const val OWNERS = "owners"
    private const val DEFAULT_OWNER_ID = "default_owner_id"
    private const val ITEMS = "items"
    private const val DELETED_IDS = "deleted_ids"
    private const val ASSOCIATIONS = "associations"
    private const val KINDS = "kinds"
    private const val KIND_ORDER = "kind_order"
    private const val CATCH_ALL_KIND_ID = "catch_all_kind_id"
    private const val ICONS = "icons"
    private const val INITIAL_UNITS = "initial_units"
    private const val LABEL = "label"
    private const val ROOT = "root"
    private const val CONTAINS = "contains"
    private const val DETAILS = "details"
    private const val PERSON_ID = "person_id"
    private const val ID = "id"
    private const val CONTROL = "control"
    private const val RECOMMENDED = "recommended"
    private const val RETIRED = "retired"
    private const val QUANTITY = "quantity"
    private const val CHOICES = "choices"

    fun inventory(value: JsonElement): InventoryInput {
        value.exact(
            SCHEMA,
            INVENTORY_ID,
            NAME,
            SETUP,
            OWNERS,
            DEFAULT_OWNER_ID,
            ITEMS,
            DELETED_IDS,
            ASSOCIATIONS,
            code = "state_fields",
        )
        val record = value.obj()
        // Arguments are passed by position in the same order as the field list, so reordering
        // either side must keep them aligned.
        return InventoryInput(
            required(record, SCHEMA),
            required(record, INVENTORY_ID),
            required(record, NAME),
            required(record, SETUP),
            required(record, OWNERS),
            required(record, DEFAULT_OWNER_ID),
            required(record, ITEMS),
            required(record, DELETED_IDS),
            required(record, ASSOCIATIONS),
        )
    }

    fun owner(value: JsonElement): OwnerInput {
        value.exact(NAME, PERSON_ID, code = "owner_shape")
        val record = value.obj()
        return OwnerInput(required(record, NAME), required(record, PERSON_ID))
    }

    fun setup(value: JsonElement): SetupInput {
        value.exact(KINDS, KIND_ORDER, CATCH_ALL_KIND_ID, ICONS, INITIAL_UNITS, code = "setup_shape")
        val record = value.obj()
        return SetupInput(
            required(record, KINDS),
            required(record, KIND_ORDER),
            required(record, CATCH_ALL_KIND_ID),
            required(record, ICONS),
            required(record, INITIAL_UNITS),
        )
    }

    fun kind(value: JsonElement): KindInput {
        value.exact(LABEL, ROOT, CONTAINS, DETAILS, code = "kind_shape")
        val record = value.obj()
        return KindInput(
            required(record, LABEL),
            required(record, ROOT),
            required(record, CONTAINS),
            required(record, DETAILS),
        )
    }

    fun definition(value: JsonElement): DefinitionInput {
        // The object check comes first because control must be read to learn which extra field is
        // allowed.
        requireWire(value.isJsonObject, "definition_shape")
        val record = value.asJsonObject
        // A missing or non-string control gives fromWire a null; any null result fails with
        // definition_shape.
        val decodedControl = DefinitionInputControl.fromWire(record[CONTROL]?.stringOrNull())
        requireWire(decodedControl != null, "definition_shape")
        // checkNotNull only narrows the type after the wire check above.
        val control = checkNotNull(decodedControl)
        // Only number and choice controls carry a control-specific field
        val additions =
            when (control) {
                // A Number definition, for example, may carry id, label, control, recommended,
                // retired and quantity, while any other control outside Choice and Number allows
                // only the five common fields.
                DefinitionInputControl.Choice -> arrayOf(CHOICES)
                DefinitionInputControl.Number -> arrayOf(QUANTITY)
                else -> emptyArray()
            }
        value.exact(
            ID,
            LABEL,
            CONTROL,
            RECOMMENDED,
            RETIRED,
            *additions,
            code = "definition_shape",
        )
        // quantity and choices are read directly rather than through required, so they are null
        // when absent; the whole raw value is passed as the last argument.
        return DefinitionInput(
            required(record, ID),
            required(record, LABEL),
            control,
            required(record, RECOMMENDED),
            required(record, RETIRED),
            record[QUANTITY],
            record[CHOICES],
            value,
        )
    }

    fun choice(value: JsonElement): ChoiceInput {
        requireWire(value.isJsonObject, "choice_shape")
        val record = value.asJsonObject
        // Unlike the other shapes, choice checks its keys itself so that retired can be optional:
        // id and label must exist, and no key outside id, label and retired is allowed.
        requireWire(
            record.keySet().containsAll(listOf(ID, LABEL)) &&
                record.keySet().minus(setOf(ID, LABEL, RETIRED)).isEmpty(),
            "choice_shape",
        )
        val decodedLabel = record[LABEL]?.stringOrNull()
        val retired = record[RETIRED]
        // The label must decode to a string and retired, when present, must be boolean; an object
        // with only id and label passes with retired null.
        requireWire(
            decodedLabel != null && (retired == null || retired.isBoolean()),
            "choice_shape",
        )
        return ChoiceInput(
            required(record, ID),
            checkNotNull(decodedLabel),
            retired?.asBoolean,
        )
    }

    /**
     * This only tests that the key is present; Gson stores a parsed null as JsonNull, so a key set
     * to null passes here.
     */
    private fun required(
        record: JsonObject,
        field: String,
    ): JsonElement = record[field] ?: throw Invalid("input_shape")
}
