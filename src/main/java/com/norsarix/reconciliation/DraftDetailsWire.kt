/*
 * Builds a DetailDraft from a JSON setup and item, and encodes rows back to JSON through
 * DraftDetailWireCodec. Definitions come from the already-typed item kind. Entries are read one
 * field at a time into Result values, so a single bad field stays local to that field. Each call
 * makes one DraftChoiceTokens session and passes it to every choice read: definition options,
 * entry choices and entry choice values.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

fun encodeDraftDetailRow(value: DraftDetailRow): JsonObject =
    DraftDetailWireCodec.encode(value)

fun DraftDetailRow.toWire(): JsonObject =
    DraftDetailWireCodec.encode(this)

// Reads one field, keeping a runtime failure as that field's result.
private inline fun <T> draftRead(read: () -> T): Result<T> = try {
    Result.success(read())
} catch (failure: RuntimeException) {
    Result.failure(failure)
}

fun readDetailDraft(setup: JsonObject, item: JsonObject): DetailDraft {
    val owned = Setups.readSetup(setup)
    val input = DraftDetailWireCodec.item(item, owned)
    // Each choice read in this call goes through this one instance, so definition options and
    // entry values share session tokens.
    val tokens = DraftChoiceTokens()
    val definitions = input.kind.details.map { definition ->
        val control = when (val original = definition.control) {
            is DefinitionControl.Choice -> DraftChoices.Present(
                entries = Result.success(
                    original.options.map { option ->
                        val token = tokens.read(JsonPrimitive(option.id.value))
                        DraftChoice(
                            token = Result.success(token),
                            label = Result.success(option.label),
                            retired = Result.success(option.retired == true),
                        )
                    },
                ),
                retained = RetainedDraftField(
                    original = JsonArray().apply {
                        original.options.forEach { add(it.toWire()) }
                    },
                ),
            )
            else -> DraftChoices.Absent
        }
        // The control is re-read from its wire name, so typed definitions map to controls the same
        // way wire entries do.
        val wire = DraftDetailWireCodec.control(definition.control.wireName)
        DraftDetailDefinition(
            definition = definition,
            control = wire,
            label = RetainedDraftField(JsonPrimitive(definition.label)),
            choices = control,
            initialUnit = owned.metadata.initialUnits[definition.id],
        )
    }
    // Entries are read only after all definitions, using the same token session.
    val entries = input.entries.map { entry -> readDraftEntry(entry, tokens) }
    return DetailDraft(definitions = definitions, entries = entries)
}

/**
 * Serializes both typed inputs and reuses the JSON reader, so both overloads parse identically.
 */
fun readDetailDraft(setup: Setup, item: DetailDraftItem): DetailDraft =
    readDetailDraft(setup.toWire(), DraftDetailWireCodec.item(item))

// Each field of an entry is read on its own, so one bad field doesn't fail the others.
private fun readDraftEntry(value: JsonElement, tokens: DraftChoiceTokens): DraftDetailEntry {
    val entry = DraftDetailWireCodec.entry(value)
    // A JSON null definitionId gives Extra, a value accepted by stringOrNull gives Standard, and
    // any other value gives Unmatched. A missing field becomes a failed Result.
    val origin = draftRead {
        val definitionId = entry.required(entry.definitionId)
        if (definitionId.isJsonNull) {
            DraftDetailOrigin.Extra
        } else {
            stringOrNull(definitionId)?.let { id ->
                DraftDetailOrigin.Standard(DefinitionId(id))
            } ?: DraftDetailOrigin.Unmatched
        }
    }
    // deepCopy keeps the retained JSON separate from the input tree.
    val id = draftRead { RetainedDraftField(entry.required(entry.id).deepCopy()) }
    val label = draftRead { RetainedDraftField(entry.required(entry.label).deepCopy()) }
    val detailValue = draftRead { readDraftValue(entry.required(entry.value), tokens) }
    val choices = draftRead {
        entry.optionalChoices()?.let { choices ->
            DraftChoices.Present(
                // Options and active values must share this parser's session tokens.
                entries = draftRead {
                    // A failure here, from arr or any option, fails only entries, while retained
                    // still holds the copied choices.
                    arr(choices).map { value ->
                        val option = DraftDetailWireCodec.choice(value)
                        DraftChoice(
                            token = draftRead { tokens.read(option.required(option.id)) },
                            label = draftRead { text(option.required(option.label)) },
                            retired = draftRead {
                                // Retired needs an object shape. Only a JSON true counts, so a
                                // missing or false flag gives false.
                                if (!option.objectShape) throw Invalid("input_shape")
                                option.retired == JsonPrimitive(true)
                            },
                        )
                    }
                },
                retained = RetainedDraftField(choices.deepCopy()),
            )
        } ?: DraftChoices.Absent
    }
    return DraftDetailEntry(origin, id, label, detailValue, choices)
}

private fun readDraftValue(value: JsonElement, tokens: DraftChoiceTokens): DraftDetailValue {
    val value = DraftDetailWireCodec.value(value)
    // If control fails, getOrThrow below rethrows that failure, so display fails with it too.
    val control = draftRead { DraftDetailWireCodec.control(text(value.required(value.control))) }
    val display = draftRead {
        when (control.getOrThrow()) {
            DraftDetailControl.Text -> DraftDisplayValue.Literal(
                DetailValue.Text(text(value.required(value.text))),
            )
            DraftDetailControl.Number -> DraftDisplayValue.Literal(
                DetailValue.Number(
                    decimal = text(value.required(value.decimal)),
                    unit = stringOrNull(value.required(value.unit)),
                ),
            )
            DraftDetailControl.Date -> DraftDisplayValue.Literal(
                DetailValue.Date(text(value.required(value.date))),
            )
            DraftDetailControl.Boolean -> DraftDisplayValue.Literal(
                DetailValue.Boolean(
                    value.required(value.boolean).let {
                        // Only a JSON boolean primitive is accepted. A string such as "true" fails
                        // with input_shape.
                        if (it is JsonPrimitive && it.isBoolean) it.asBoolean else throw Invalid("input_shape")
                    },
                ),
            )
            // A choice carries no literal value here, because the selection is held in
            // choiceToken.
            DraftDetailControl.Choice -> DraftDisplayValue.Choice
            is DraftDetailControl.Unsupported -> throw Invalid("detail_value")
        }
    }
    return DraftDetailValue(
        control = control,
        display = display,
        choiceToken = draftRead { tokens.read(value.required(value.choiceId)) },
        extraQuantity = draftRead {
            // extraQuantity is null when the unit is absent or stringOrNull yields null.
            value.optionalUnit()?.let(::stringOrNull)?.let(::unitQuantity)
        },
        retained = value.retained,
    )
}
