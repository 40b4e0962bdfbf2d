@file:JvmName("TelemetryJsonKt")

package com.norsarix.app.telemetry

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigInteger

/** Accepts only objects that have every required field and no fields beyond the optional ones. */
internal fun JsonElement.record(
    vararg required: String,
    optional: Set<String> = emptySet()
): JsonObject {
    // A non-object fails here with an IllegalStateException, not the messages below.
    val value = asJsonObject
    require(value.keySet().containsAll(required.toList())) { "Invalid telemetry fields" }
    // Extra keys must be optional: with required a and optional b, {a,b} passes but {a,c} fails.
    require((value.keySet() - required.toSet()).all(optional::contains)) { "Invalid telemetry fields" }
    return value
}

/** Returns a required field or rejects the object when it is missing. */
internal fun JsonObject.field(name: String): JsonElement =
    requireNotNull(get(name)) { "Missing telemetry field" }

/** Preserves JSON text and rejects coercible scalar kinds that are not a JSON string. */
internal fun JsonElement.text(): String {
    // Gson's asString would otherwise turn a number or boolean into text.
    require(isJsonPrimitive && asJsonPrimitive.isString) { "Invalid telemetry text" }
    return asString
}

/** Maps a nullable encoded text field while reusing the strict string rule. */
internal fun JsonElement.nullableText(): String? = if (isJsonNull) null else text()

/** Accepts only a JSON boolean for a retained telemetry flag. */
internal fun JsonElement.flag(): Boolean {
    // The string "true" is rejected; only a JSON boolean passes.
    require(isJsonPrimitive && asJsonPrimitive.isBoolean) { "Invalid telemetry flag" }
    return asBoolean
}

/** Keeps a JSON integer in its decimal form instead of letting a parser coerce it. */
internal fun JsonElement.integer(): String {
    require(isJsonPrimitive && asJsonPrimitive.isNumber) { "Invalid telemetry integer" }
    val value = asString
    // Rejects fractions, exponents and leading zeros, such as 1.0, 1e3 or 01.
    require(value.matches(Regex("-?(0|[1-9][0-9]*)")))
    return value
}

/** Parses a JSON integer as an unsigned value. */
internal fun JsonElement.unsigned(): ULong = integer().toULong()

/** Parses only a nonnegative JSON-number generation label. */
internal fun JsonElement.generation(): Long = integer().toLong().also { require(it >= 0) }

/** Writes the unsigned value as a JSON number, not a quoted JSON string. */
internal fun JsonObject.unsigned(name: String, value: ULong) =
    addProperty(name, BigInteger(value.toString()))
