package com.norsarix.app.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal fun JsonElement.actionRecord(
    required: Set<String>,
    optional: Set<String> = emptySet(),
): JsonObject {
    require(isJsonObject) { "Expected Item action record" }
    val row = asJsonObject
    // Every required key must be present, and any key outside required and optional rejects the
    // whole record.
    require(row.keySet().containsAll(required) && (row.keySet() - required).all { it in optional }) {
        "Invalid Item action fields"
    }
    return row
}

/**
 * An explicit JSON null counts as present; only an absent key fails.
 */
internal fun JsonObject.actionField(name: String): JsonElement =
    requireNotNull(get(name)) { "Missing Item action field" }

internal fun JsonElement.actionArray(): JsonArray {
    require(isJsonArray) { "Expected Item action list" }
    return asJsonArray
}

internal fun JsonElement.actionStrings(): List<String> =
    actionArray().map { it.actionText() }

internal fun JsonElement.actionText(): String {
    // Numbers and booleans are rejected rather than converted to text.
    require(isJsonPrimitive && asJsonPrimitive.isString) { "Expected Item action text" }
    return asString
}

internal fun JsonElement.actionNullableText(): String? =
    if (isJsonNull) null else actionText()

internal fun JsonElement.actionCount(): Int {
    // Accepts only plain non-negative decimals, so "-1", "01", "1.5" and "1e3" are rejected even
    // when they are valid JSON numbers.
    require(isJsonPrimitive && asJsonPrimitive.isNumber && asString.matches(Regex("0|[1-9][0-9]*"))) {
        "Expected Item action count"
    }
    // The digit pattern does not bound size, so "3000000000" passes it and fails here.
    return requireNotNull(asString.toIntOrNull()) { "Item action count is too large" }
}

private fun JsonElement.actionId(): String =
    actionText().also { require(it.matches(Regex("[0-9a-f]{32}"))) { "Invalid Item action ID" } }

private fun JsonElement.actionToken(): String =
    actionText().also { require(it.matches(Regex("[0-9a-f]{64}"))) { "Invalid Item action checkpoint" } }

internal fun String?.actionNullableJson(): JsonElement =
    if (this == null) JsonNull.INSTANCE else JsonPrimitive(this)

internal fun actionStrings(values: Iterable<String>): JsonArray =
    actionArray(values, ::JsonPrimitive)

internal fun <T> actionArray(values: Iterable<T>, encode: (T) -> JsonElement): JsonArray =
    JsonArray().apply { values.forEach { add(encode(it)) } }

internal fun actionObject(vararg fields: Pair<String, JsonElement>): JsonObject =
    JsonObject().also { row -> fields.forEach { (name, value) -> row.add(name, value) } }
