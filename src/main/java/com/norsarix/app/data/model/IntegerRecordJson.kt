/*
 * Parses JSON text strictly into a Gson tree in which every number is a plain integer stored as a
 * BigInteger. Both decode overloads end in read, which recurses once per value, limits nesting,
 * refuses repeated keys and checks text for unpaired surrogates; bad input throws rather than
 * returning a partial tree.
 */
package com.norsarix.app.data.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigInteger

object IntegerRecordJson {
    /**
     * Malformed UTF-8 throws here instead of being replaced with U+FFFD.
     */
    fun decode(bytes: ByteArray): JsonElement = decode(bytes.decodeToString(throwOnInvalidSequence = true))

    fun decode(source: String): JsonElement {
        require(!source.startsWith('\uFEFF')) { "Unexpected JSON byte-order mark" }
        return JsonReader(StringReader(source)).use { reader ->
            reader.strictness = Strictness.STRICT
            val value = read(reader, depth = 0)
            // The input must hold exactly one value; any content after it fails.
            require(reader.peek() == JsonToken.END_DOCUMENT) { "Trailing JSON input" }
            value
        }
    }

    private fun read(reader: JsonReader, depth: Int): JsonElement = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JsonObject().also { value ->
            require(depth < 64) { "JSON record is too deeply nested" }
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName().requireDurableText()
                // Without this check JsonObject.add would silently keep only the last duplicate.
                require(!value.has(name)) { "Repeated record field" }
                value.add(name, read(reader, depth + 1))
            }
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JsonArray().also { value ->
            require(depth < 64) { "JSON record is too deeply nested" }
            reader.beginArray()
            while (reader.hasNext()) value.add(read(reader, depth + 1))
            reader.endArray()
        }
        JsonToken.STRING -> JsonPrimitive(reader.nextString().requireDurableText())
        // nextString returns the number's literal text, so "1.0", "1e3" and "012" fail the
        // pattern; 21 characters allows a sign plus 20 digits.
        JsonToken.NUMBER -> reader.nextString().also { number ->
            require(number.length <= 21 && number.matches("-?(0|[1-9][0-9]*)".toRegex())) {
                "Invalid record integer"
            }
            // "-0" matches the pattern but would become plain 0 in BigInteger.
            require(number != "-0") { "Signed zero is not a record integer" }
        }.let { JsonPrimitive(BigInteger(it)) }
        JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
        JsonToken.NULL -> JsonNull.INSTANCE.also { reader.nextNull() }
        else -> error("Invalid record JSON")
    }

    // Rejects unpaired UTF-16 surrogates.
    private fun String.requireDurableText(): String {
        var index = 0
        while (index < length) {
            val value = this[index]
            if (value.isHighSurrogate()) {
                // A high surrogate must be followed directly by a low one, and the pair is skipped
                // together.
                val complete = index + 1 < length && this[index + 1].isLowSurrogate()
                require(complete) { "Invalid Unicode in record" }
                index += 2
            } else {
                // A low surrogate reached here has no high surrogate before it.
                require(!value.isLowSurrogate()) { "Invalid Unicode in record" }
                index += 1
            }
        }
        return this
    }
}
