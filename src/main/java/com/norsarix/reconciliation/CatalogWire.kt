/*
 * Builds the Gson form of a Setup: kinds keyed by id, each with its details, followed by the
 * metadata fields. Each detail definition and choice option has its own toWire, and the results
 * are nested inside the parent's arrays. Absent optional values are written as explicit JSON null,
 * except a choice's retired flag.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

fun Setup.toWire(): JsonObject {
    val kinds = JsonObject().apply {
        this@toWire.kinds.forEach { (kindId, kind) ->
            val contains: JsonElement = when (val value = kind.contains) {
                // AnyKind is written as the string "any" and Selected as an array of id strings,
                // so a reader must accept both shapes.
                Containment.AnyKind -> JsonPrimitive("any")
                is Containment.Selected -> strings(value.kinds.map(KindId::value))
            }
            add(
                kindId.value,
                document(
                    "label" to JsonPrimitive(kind.label),
                    "root" to JsonPrimitive(kind.root),
                    "contains" to contains,
                    "details" to JsonArray().apply {
                        kind.details.forEach { detail -> add(detail.toWire()) }
                    },
                ),
            )
        }
    }
    val metadata = this.metadata
    // The object starts with the kinds entry, and the metadata keys are added after it.
    return document("kinds" to kinds).apply {
        add("kind_order", strings(metadata.kindOrder.map(KindId::value)))
        add("catch_all_kind_id", metadata.catchAll?.value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
        add(
            "icons",
            JsonObject().apply {
                metadata.icons.forEach { (kindId, icon) ->
                    add(kindId.value, icon?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
                }
            },
        )
        add(
            "initial_units",
            JsonObject().apply {
                metadata.initialUnits.forEach { (definitionId, unit) ->
                    add(definitionId.value, unit?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
                }
            },
        )
    }
}

fun DetailDefinition.toWire(): JsonObject = document(
    "id" to JsonPrimitive(id.value),
    "label" to JsonPrimitive(label),
    "control" to JsonPrimitive(control.wireName),
    "recommended" to JsonPrimitive(recommended),
    "retired" to JsonPrimitive(retired),
).apply {
    // Only Number and Choice add extra fields. A Number's quantity is written as null when it is
    // unset, and choices keep their list order. The other controls are listed explicitly so that
    // they add nothing.
    when (control) {
        is DefinitionControl.Number -> add(
            "quantity",
            control.quantity?.wireName?.let(::JsonPrimitive) ?: JsonNull.INSTANCE,
        )
        is DefinitionControl.Choice -> add("choices", JsonArray().apply { control.options.forEach { add(it.toWire()) } })
        DefinitionControl.Text,
        DefinitionControl.Date,
        DefinitionControl.Boolean,
        -> Unit
    }
}

fun ChoiceOption.toWire(): JsonObject = document(
    "id" to JsonPrimitive(id.value),
    "label" to JsonPrimitive(label),
).apply {
    // A null retired flag is left out entirely rather than written as null, so the wire form tells
    // false apart from absent.
    retired?.let { addProperty("retired", it) }
}
