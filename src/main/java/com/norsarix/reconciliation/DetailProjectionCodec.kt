/*
 * Converts detail rows and detail values between Gson JSON trees and the projected row types, in
 * both directions. admit and admitRows read incoming JSON and throw Invalid when a key is missing
 * or a field has the wrong shape. row, rows, rowsByItem and candidates write JSON using the field
 * names that admit requires. Values are read through ItemInputCodec and written by detailValue.
 * Draft rows held as JSON are handed out as copies rather than re-encoded.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object DetailProjectionCodec {
    /**
     * Rows come out in array order, and the first element that fails stops the whole list.
     */
    fun admitRows(values: JsonArray): List<ProjectedDetailRow> = values.map { admit(obj(it)) 
    }

    fun admitValue(value: JsonElement): ProjectedDetailValue = ItemInputCodec.detailValue(value).projected()

    fun value(value: ProjectedDetailValue): JsonObject = detailValue(value)

    internal fun admit(value: JsonObject): ProjectedDetailRow {
        val control =
            ProjectedDetailControl.entries.singleOrNull { it.wireName == text(required(value, CONTROL)) } ?: throw Invalid("detail_value")
        val choices = arr(required(value, CHOICES)).map {
            val choice = obj(it)
            ChoiceOption(
                id = ChoiceId(id(required(choice, CHOICE_ID_FIELD))),
                label = text(required(choice, LABEL)),
                retired = choice[RETIRED]?.let {
                    requireWire(it.isBoolean(), "input_shape")
                    it.asBoolean
                },
            )
        }
        // The value key must exist, but an explicit JSON null is accepted and gives a row with no
        // value. Only non-null values are parsed.
        val detailValue = required(value, VALUE)
            .takeUnless { it.isJsonNull }
            ?.let { ItemInputCodec.detailValue(it).projected() }
        return ProjectedDetailRow(
            detailId = stringOrNull(required(value, DETAIL_ID)),
            definitionId = stringOrNull(required(value, DEFINITION_ID)),
            label = text(required(value, LABEL)),
            control = control,
            recommended = required(value, RECOMMENDED).let {
                requireWire(it.isBoolean(), "input_shape")
                it.asBoolean
            },
            quantity = stringOrNull(required(value, QUANTITY)),
            choices = choices,
            value = detailValue,
            display = text(required(value, DISPLAY)),
            retiredChoice = required(value, RETIRED_CHOICE).let {
                requireWire(it.isBoolean(), "input_shape")
                it.asBoolean
            },
            initialUnit = if (value.has(INITIAL_UNIT)) {
                ProjectedInitialUnit.Present(stringOrNull(required(value, INITIAL_UNIT)))
            } else {
                ProjectedInitialUnit.Absent
            },
        )
    }

    /**
     * Rows are appended in list order, and each goes through row, so opaque draft rows are copied
     * instead of encoded.
     */
    fun rows(values: List<DetailReadRow>): JsonArray = values.fold(JsonArray()) { array, value ->
        array.apply {
            add(row(value))
        }
    }

    /**
     * Each map key becomes a property holding that item's row array, added in the map's iteration
     * order.
     */
    fun rowsByItem(values: Map<String, List<ProjectedDetailRow>>): JsonObject = JsonObject().also { result ->
        values.forEach { (itemId, rows) ->
            result.add(itemId, rows(rows))
        }
    }

    fun candidates(values: List<DetailPromotionCandidate>): JsonArray = values.fold(JsonArray()) { array, value ->
        array.apply {
            add(
                document(
                    ITEM_ID to JsonPrimitive(value.itemId),
                    ROW to row(value.row),
                    SELECTED to JsonPrimitive(value.selected),
                ).apply {
                    // context is added only when it is non-null, so a missing context leaves out
                    // the key instead of writing a JSON null.
                    value.context?.let { addProperty(CONTEXT, it) }
                },
            )
        }
    }

    fun row(value: DetailReadRow): JsonObject = when (value) {
        is ProjectedDetailRow -> encodedRow(value)
        is OpaqueDraftDetailRow -> value.retainedProjection.deepCopy()
    }

    /**
     * Every key except initial_unit is always written, with JSON null standing in for absent
     * strings, so the output carries each key that admit requires.
     */
    private fun encodedRow(value: ProjectedDetailRow): JsonObject = document(
        DETAIL_ID to nullable(value.detailId),
        DEFINITION_ID to nullable(value.definitionId),
        LABEL to JsonPrimitive(value.label),
        CONTROL to JsonPrimitive(value.control.wireName),
        RECOMMENDED to JsonPrimitive(value.recommended),
        QUANTITY to nullable(value.quantity),
        CHOICES to choices(value.choices),
        VALUE to (value.value?.let { detailValue(it) } ?: JsonNull.INSTANCE),
        DISPLAY to JsonPrimitive(value.display),
        RETIRED_CHOICE to JsonPrimitive(value.retiredChoice),
    ).apply {
        when (val presentUnit = value.initialUnit) {
            is ProjectedInitialUnit.Present -> {
                // Absent falls to the else branch and writes no key, while Present writes the key
                // even when its unit is null.
                add(INITIAL_UNIT, nullable(presentUnit.unit))
            }
            else -> Unit
        }
    }


    /**
     * Each value variant is tagged with the wire name of its control, and the boolean variant
     * keeps its flag under the key value.
     */
    private fun detailValue(value: ProjectedDetailValue): JsonObject = when (value) {
        is ProjectedDetailValue.Text -> document(CONTROL to JsonPrimitive(ProjectedDetailControl.Text.wireName), TEXT to JsonPrimitive(value.text))
        is ProjectedDetailValue.Number -> document(
            CONTROL to JsonPrimitive(ProjectedDetailControl.Number.wireName),
            DECIMAL to JsonPrimitive(value.decimal),
            UNIT to nullable(value.unit),
        )
        is ProjectedDetailValue.Date -> document(CONTROL to JsonPrimitive(ProjectedDetailControl.Date.wireName), DATE to JsonPrimitive(value.date))
        is ProjectedDetailValue.BooleanValue ->
            document(CONTROL to JsonPrimitive(ProjectedDetailControl.BooleanValue.wireName), BOOLEAN_VALUE to JsonPrimitive(value.value))
        is ProjectedDetailValue.Choice ->
            document(CONTROL to JsonPrimitive(ProjectedDetailControl.Choice.wireName), CHOICE_ID to JsonPrimitive(value.choiceId))
    }

    fun choices(values: List<ChoiceOption>): JsonArray = values.fold(JsonArray()) { array, value ->
        array.apply {
            add(value.toWire())
        }
    }

    /**
     * Turning null into JsonNull keeps the key in the output instead of dropping it.
     */
    private fun nullable(value: String?): JsonElement = value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE

    /**
     * Only a missing key fails here. A key holding JSON null is returned, which leaves each caller
     * to decide whether null is allowed.
     */
    private fun required(
        obj: JsonObject,
        name: String,
    ): JsonElement = obj[name] ?: throw Invalid("input_shape")

    private const val DETAIL_ID = "detail_id"
    private const val DEFINITION_ID = "definition_id"
    private const val LABEL = "label"
    private const val CONTROL = "control"
    private const val RECOMMENDED = "recommended"
    private const val QUANTITY = "quantity"
    private const val CHOICES = "choices"
    private const val VALUE = "value"
    /**
     * Choice options keep their id under id, while a choice value uses choice_id.
     */
    private const val CHOICE_ID_FIELD = "id"
    private const val RETIRED = "retired"
    private const val DISPLAY = "display"
    private const val RETIRED_CHOICE = "retired_choice"
    private const val INITIAL_UNIT = "initial_unit"
    private const val TEXT = "text"
    private const val DECIMAL = "decimal"
    private const val UNIT = "unit"
    private const val DATE = "date"
    private const val CHOICE_ID = "choice_id"
    /**
     * Has the same text as VALUE, because in a boolean value object the flag is stored under
     * value.
     */
    private const val BOOLEAN_VALUE = "value"
    private const val ITEM_ID = "item_id"
    private const val ROW = "row"
    private const val SELECTED = "selected"
    private const val CONTEXT = "context"
}
