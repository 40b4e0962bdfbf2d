/*
 * Gson helpers shared by the Client exit codecs that check record shape and field types. Each
 * failure throws IllegalArgumentException or IllegalStateException instead of coercing a value.
 */
package com.norsarix.storage

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal fun JsonElement.record(vararg fields: String): JsonObject {
    val value = asJsonObject
    // Set comparison ignores key order, and any extra or missing key fails.
    require(value.keySet() == fields.toSet()) { "Invalid Client exit record fields" }
    return value
}

internal fun JsonObject.currentVersion() {
    require(field("version") == JsonPrimitive(1)) { "Unsupported Client exit record version" }
}

/**
 * Gson returns JsonNull for an explicit null, so only an absent key fails here.
 */
internal fun JsonObject.field(name: String): JsonElement =
    get(name) ?: error("Missing Client exit record field")

internal fun JsonElement.text(): String {
    require(isJsonPrimitive && asJsonPrimitive.isString) { "Invalid Client exit record text" }
    return asString
}

/**
 * An explicit JSON null gives null, and any other non-string fails as in text().
 */
internal fun JsonElement.nullableText(): String? = if (isJsonNull) null else text()

internal fun JsonElement.flag(): Boolean {
    require(isJsonPrimitive && asJsonPrimitive.isBoolean) { "Invalid Client exit record flag" }
    return asBoolean
}

internal fun JsonElement.id(): String = text().identity()

internal fun String.identity(): String {
    // matches needs the whole string to fit, so uppercase hex or 31 characters fail.
    require(this matches Regex("[0-9a-f]{32}")) { "Invalid Client exit record identity" }
    return this
}
