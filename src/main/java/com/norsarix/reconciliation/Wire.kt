/*
 * Parses JSON under a strict profile and re-serializes it into one canonical byte form, alongside
 * small readers that throw Invalid with a short code when a value has the wrong shape. Bytes go
 * through a reporting UTF-8 decoder. The text is then pre-scanned by strictTokens and parsed by a
 * non-lenient JsonReader that refuses duplicate keys and turns every number into a range-checked
 * BigInteger. Finally it is passed through canonical, so a string that cannot be written fails
 * while decoding. The plain-call functions near the end only delegate to the extension readers.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

internal object Wire {
    // Largest integer that is exactly representable as a double (2^53 - 1).
    private val limit = BigInteger("9007199254740991")

    // Orders strings by Unicode code point rather than by UTF-16 unit.
    internal val scalarOrder = Comparator<String> { left, right ->
        val a = left.codePoints().iterator()
        val b = right.codePoints().iterator()
        var order = 0
        while (order == 0 && a.hasNext() && b.hasNext()) order = a.nextInt().compareTo(b.nextInt())
        // When every shared code point matches, the string with code points left is greater, since
        // false < true, so "ab" sorts before "abc".
        if (order != 0) order else a.hasNext().compareTo(b.hasNext())
    }

    @Throws(CharacterCodingException::class)
    fun decode(bytes: ByteArray): JsonElement {
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // being replaced with U+FFFD.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val source = decoder.decode(ByteBuffer.wrap(bytes)).toString()
        return decode(source)
    }

    fun decode(source: String): JsonElement {
        // A leading byte-order mark is refused rather than skipped.
        requireWire(!source.startsWith('\uFEFF'), "json_encoding")
        strictTokens(source)
        val reader = JsonReader(StringReader(source))
        reader.isLenient = false
        val value = read(reader)
        // Anything after the first complete value, such as "1 2", fails here.
        requireWire(reader.peek() == JsonToken.END_DOCUMENT, "json_encoding")
        canonical(value)
        return value
    }

    private fun read(reader: JsonReader): JsonElement = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> document().also { output ->
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                // JsonObject.add would overwrite an earlier value, so a repeated key is refused
                // instead of silently replacing the first.
                requireWire(!output.has(key), "duplicate_key")
                output.add(key, read(reader))
            }
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JsonArray().also { output ->
            reader.beginArray()
            while (reader.hasNext()) output.add(read(reader))
            reader.endArray()
        }
        JsonToken.STRING -> JsonPrimitive(reader.nextString())
        // nextString yields the literal number text, so "1.0" or "1e3" fails integer() with
        // json_type instead of being coerced.
        JsonToken.NUMBER -> JsonPrimitive(reader.nextString().integer())
        JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
        JsonToken.NULL -> reader.nextNull().let { JsonNull.INSTANCE }
        else -> throw Invalid("json_encoding")
    }

    // Rejects characters and literals outside the strict JSON grammar before parsing.
    private fun strictTokens(source: String) {
        var index = 0
        while (index < source.length) {
            val character = source[index++]
            when (character) {
                '"' -> {
                    var closed = false
                    while (index < source.length) {
                        val member = source[index++]
                        // Raw control characters below a space may not appear inside a string;
                        // they must arrive escaped.
                        requireWire(member >= ' ', "json_encoding")
                        if (member == '"') {
                            closed = true
                            break
                        }
                        if (member == '\\') {
                            requireWire(
                                index < source.length && "\"\\/bfnrtu".contains(source[index]),
                                "json_encoding",
                            )
                            index += 1
                        }
                    }
                    // A string still open at the end of the text fails here.
                    requireWire(closed, "json_encoding")
                }
                'f', 't', 'n' -> {
                    val token = when (character) {
                        'f' -> "false"
                        't' -> "true"
                        else -> "null"
                    }
                    // index - 1 is the first letter, which has already been consumed. For "true,"
                    // the check holds and index advances 3 more, onto the comma, while "nul"
                    // fails.
                    requireWire(source.startsWith(token, index - 1), "json_encoding")
                    index += token.length - 1
                }
                else -> requireWire(
                    " \t\n\r{}[]:,-+.eE".contains(character) || character in '0'..'9',
                    "json_encoding",
                )
            }
        }
    }

    private fun String.integer(): BigInteger {
        // Forbids leading zeros, '+', fractions and exponents: "-0" passes, "01" fails.
        requireWire(matches(Regex("-?(0|[1-9][0-9]*)")), "json_type")
        val value = BigInteger(this)
        // 9007199254740992 is one past the limit and fails with integer_range.
        requireWire(value.abs() <= limit, "integer_range")
        return value
    }

    /**
     * No whitespace and code-point-sorted keys, so equal trees yield equal bytes whatever their
     * key insertion order.
     */
    fun canonical(value: JsonElement): ByteArray = StringBuilder().also { write(it, value) }
        .toString().toByteArray(Charsets.UTF_8)

    private fun write(output: StringBuilder, node: JsonElement) {
        when {
            node.isJsonNull -> output.append("null")
            node.isJsonArray -> {
                output.append('[')
                node.asJsonArray.forEachIndexed { index, child ->
                    if (index > 0) output.append(',')
                    write(output, child)
                }
                output.append(']')
            }

            node.isJsonObject -> {
                output.append('{')
                node.asJsonObject.keySet().sortedWith(scalarOrder).forEachIndexed { index, key ->
                    if (index > 0) output.append(',')
                    quote(output, key)
                    output.append(':')
                    write(output, node[key])
                }
                output.append('}')
            }

            // Null, array and object are tested first because asJsonPrimitive throws for them.
            node.asJsonPrimitive.isString -> quote(output, node.asString)
            // Everything after booleans is treated as a number and re-parsed through integer(), so
            // a fractional primitive built elsewhere fails with json_type.
            node.asJsonPrimitive.isBoolean -> output.append(node.asBoolean)
            else -> output.append(node.asString.integer())
        }
    }

    private fun quote(output: StringBuilder, value: String) {
        output.append('"')
        var index = 0
        while (index < value.length) {
            val character = value[index++]
            when {
                character == '"' -> output.append("\\\"")
                character == '\\' -> output.append("\\\\")
                character == '\b' -> output.append("\\b")
                character == '\u000C' -> output.append("\\f")
                character == '\n' -> output.append("\\n")
                character == '\r' -> output.append("\\r")
                character == '\t' -> output.append("\\t")
                character.code < 0x20 -> output.append("\\u").append(
                    character.code.toString(16).padStart(4, '0'),
                )
                // A pair is copied as two units. A high surrogate without a following low one, or
                // a lone low one, throws so that no unencodable text is emitted.
                Character.isHighSurrogate(character) -> {
                    requireWire(
                        index < value.length && Character.isLowSurrogate(value[index]),
                        "json_encoding",
                    )
                    output.append(character).append(value[index++])
                }
                Character.isLowSurrogate(character) -> throw Invalid("json_encoding")
                else -> output.append(character)
            }
        }
        output.append('"')
    }
}

internal fun requireWire(condition: Boolean, code: String) {
    if (!condition) throw Invalid(code)
}

internal fun JsonElement.obj(): JsonObject {
    if (!isJsonObject) throw Invalid("input_shape")
    return asJsonObject
}

internal fun JsonElement.arr(): JsonArray {
    if (!isJsonArray) throw Invalid("input_shape")
    return asJsonArray
}

internal fun JsonElement.text(): String {
    if (!isJsonPrimitive || !asJsonPrimitive.isString) throw Invalid("input_shape")
    return asString
}

/**
 * A missing key throws input_shape, but a key present with JSON null returns JsonNull.
 */
internal operator fun JsonElement.get(key: String): JsonElement = obj()[key]
    ?: throw Invalid("input_shape")

/**
 * Returns null instead of throwing, so callers pick their own error code.
 */
internal fun JsonElement.stringOrNull(): String? = if (isJsonPrimitive && asJsonPrimitive.isString) asString else null

internal fun JsonElement.id(): String {
    val raw = stringOrNull()
    // Exactly 32 lowercase hex characters; uppercase digits fail.
    if (raw == null || !raw.matches(Regex("[0-9a-f]{32}"))) throw Invalid("stable_id")
    return raw
}

internal fun JsonElement.counter(): ULong {
    val raw = stringOrNull() ?: throw Invalid("counter_encoding")
    // A 20-digit string can still exceed ULong's maximum. For example, "18446744073709551616"
    // passes the regex, but toULongOrNull gives null and it fails with counter_range.
    requireWire(raw.length <= 20 && raw.matches(Regex("0|[1-9][0-9]*")), "counter_encoding")
    return raw.toULongOrNull() ?: throw Invalid("counter_range")
}

internal fun JsonElement.exact(vararg keys: String, code: String) {
    // The key set must match exactly, so a missing or an extra key fails, and repeated names in
    // keys collapse.
    requireWire(isJsonObject && asJsonObject.keySet() == keys.toSet(), code)
}

// The same readers in plain-call form, as most codecs call them; renamed on the JVM beside the
// extensions.
@JvmName("objOf") internal fun obj(value: JsonElement): JsonObject = value.obj()
@JvmName("arrOf") internal fun arr(value: JsonElement): JsonArray = value.arr()
@JvmName("textOf") internal fun text(value: JsonElement): String = value.text()
@JvmName("getOf") internal fun get(value: JsonElement, key: String): JsonElement = value[key]
@JvmName("stringOrNullOf") internal fun stringOrNull(value: JsonElement): String? = value.stringOrNull()
@JvmName("idOf") internal fun id(value: JsonElement): String = value.id()
@JvmName("counterOf") internal fun counter(value: JsonElement): ULong = value.counter()
@JvmName("exactOf") internal fun exact(value: JsonElement, keys: Array<String>, code: String) = value.exact(*keys, code = code)

/**
 * A later pair with the same key replaces the earlier one.
 */
internal fun document(vararg fields: Pair<String, JsonElement>): JsonObject = JsonObject().also { output ->
    fields.forEach { (key, value) -> output.add(key, value) }
}

internal fun strings(values: Iterable<String>): JsonArray = JsonArray().also { output ->
    values.forEach { output.add(it) }
}

internal fun outcome(status: String, code: String): JsonObject = document(
    "status" to JsonPrimitive(status),
    "code" to JsonPrimitive(code),
)

internal fun JsonElement.isBoolean(): Boolean = isJsonPrimitive && asJsonPrimitive.isBoolean

/**
 * all() is true for an empty string; otherwise every character must be one of the listed blank
 * code points.
 */
internal fun String.protocolBlank(): Boolean = all {
    it in '\u0009'..'\u000D' || it in '\u2000'..'\u200A' || " \u0085\u00A0\u1680\u2028\u2029\u202F\u205F\u3000".contains(it)
}

internal fun compareBytes(left: ByteArray, right: ByteArray): Int {
    val size = minOf(left.size, right.size)
    for (index in 0 until size) {
        // Masking with 0xFF compares bytes as unsigned, so 0x80 sorts after 0x7F.
        val order = (left[index].toInt() and 0xFF).compareTo(right[index].toInt() and 0xFF)
        if (order != 0) return order
    }
    // When one array is a prefix of the other, the shorter sorts first.
    return left.size.compareTo(right.size)
}
