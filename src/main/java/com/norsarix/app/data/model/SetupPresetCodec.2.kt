package com.norsarix.app.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Keys must include every required name, and any extra key must be in optional. A non-object fails
 * in asJsonObject before this check.
 */
internal fun JsonElement.presetRecord(required: Set<String>, optional: Set<String> = emptySet()): JsonObject {
    val record = asJsonObject
    require(record.keySet().containsAll(required) && (record.keySet() - required).all { it in optional }) {
        "Invalid Setup choice fields"
    }
    return record
}

internal fun JsonObject.presetField(name: String): JsonElement {
    return this[name] ?: throw IllegalArgumentException("Missing Setup choice field")
}

internal fun JsonElement.presetText(): String {
    require(isJsonPrimitive && asJsonPrimitive.isString) { "Invalid Setup choice text" }
    return asString
}

internal fun JsonElement.presetFlag(): Boolean {
    require(isJsonPrimitive && asJsonPrimitive.isBoolean) { "Invalid Setup choice flag" }
    return asBoolean
}

// Only canonical decimal integers in the unsigned 32-bit range are accepted.
internal fun JsonElement.presetVersion(): Long {
    // So 1.0, 1e3 and 007 fail the pattern. 4294967296 parses but fails the range check, and
    // overlong digits fail toLong.
    require(isJsonPrimitive && asJsonPrimitive.isNumber && Regex("0|[1-9][0-9]*").matches(asString)) { "Invalid Setup version" }
    return asString.toLong().also { require(it in 0 until 4_294_967_296) { "Invalid Setup version" } }
}

/**
 * Fails unless the element is an array whose items are all JSON strings.
 */
internal fun JsonElement.presetStrings(): List<String> = asJsonArray.map { value -> value.presetText() }

internal fun <T> presetArray(values: Iterable<T>, encode: (T) -> JsonElement): JsonArray =
    JsonArray().also { array -> values.forEach { value -> array.add(encode(value)) } }
