/*
 * Strict JSON decoding and encoding on top of Gson. Bytes must be valid UTF-8. The text then
 * passes a character-level pre-scan. A STRICT JsonReader reads it through a recursive reader that
 * rejects duplicate keys, nesting at depth 100 or more and numbers outside plain JSON form. The
 * whole document must be a single object. encode serializes an object and sends the result through
 * the same decode path.
 */
package com.norsarix.app.ai

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.norsarix.reconciliation.Wire
import java.io.StringReader
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object AiJson {
    // Encoded output is validated by decoding it again.
    fun encode(value: JsonObject) = value.toString().also(::decode)

    fun decode(bytes: ByteArray): JsonObject {
        // REPORT makes invalid or unmappable bytes throw a CharacterCodingException instead of
        // being silently replaced.
        val source = Charsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        return decode(source)
    }

    fun decode(source: String): JsonObject {
        // Pre-scan: only strict JSON characters, literals and escapes are allowed.
        var index = 0
        // Outside strings, only whitespace, structural characters, number characters and the three
        // literals are allowed, so single quotes, comments or NaN are rejected before Gson runs.
        while (index < source.length) {
            when (val c = source[index++]) {
                '"' -> {
                    var closed = false
                    while (index < source.length) {
                        val value = source[index++]
                        // Raw control characters such as newline or tab are rejected inside
                        // strings; they must be escaped.
                        require(value >= ' ')
                        if (value == '"') {
                            closed = true
                            break
                        }
                        if (value == '\\') {
                            require(
                                index < source.length &&
                                    source[index++] in "\"\\/bfnrtu",
                            )
                        }
                    }
                    require(closed)
                }
                't', 'f', 'n' -> {
                    val token = when (c) {
                        't' -> "true"
                        'f' -> "false"
                        else -> "null"
                    }
                    // index already points past c, so the literal is matched from index - 1. For
                    // true at position 5: c is read at 5, index becomes 6, the match starts at 5,
                    // then index += 3 gives 9.
                    require(source.startsWith(token, index - 1))
                    index += token.length - 1
                }
                else -> require(c in " \t\n\r{}[]:,-+.eE" || c in '0'..'9')
            }
        }

        val reader = JsonReader(StringReader(source))
        reader.strictness = Strictness.STRICT
        val parsed = reader.readElement(depth = 0)
        // END_DOCUMENT rejects trailing content, and the top level must be an object, so arrays or
        // scalars alone fail.
        require(reader.peek() == JsonToken.END_DOCUMENT && parsed.isJsonObject)
        // Wire.canonical gets a copy in which numbers are strings; the parsed tree itself is
        // returned unchanged.
        Wire.canonical(scalarTree(parsed))
        return parsed.asJsonObject
    }

    private fun JsonReader.readElement(depth: Int): JsonElement {
        // The root is depth 0, so a value inside 100 nested containers, at depth 100, fails.
        require(depth < 100)
        return when (peek()) {
            JsonToken.BEGIN_OBJECT -> {
                val result = JsonObject()
                beginObject()
                while (hasNext()) {
                    val name = nextName()
                    // A repeated key throws instead of letting the later value overwrite the
                    // earlier one.
                    require(!result.has(name))
                    result.add(name, readElement(depth + 1))
                }
                endObject()
                result
            }
            JsonToken.BEGIN_ARRAY -> {
                val result = JsonArray()
                beginArray()
                while (hasNext()) {
                    result.add(readElement(depth + 1))
                }
                endArray()
                result
            }
            JsonToken.STRING -> JsonPrimitive(nextString())
            JsonToken.NUMBER -> {
                (nextString()
                    .takeIf {
                        // The raw text must be under 1024 characters and match the JSON number
                        // form, with no leading zeros or plus sign, and must stay finite as a
                        // double. So 01 fails the pattern and 1e400 fails as infinite. Accepted
                        // text is kept as a BigDecimal, so precision is not lost.
                        it.length < 1024 &&
                            it.matches(
                            Regex(
                                "-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?",
                            ),
                        ) &&
                            !it.toDouble().isInfinite() &&
                            !it.toDouble().isNaN()
                    } ?: throw IllegalArgumentException("Failed requirement."))
                    .let { JsonPrimitive(BigDecimal(it)) }
            }
            JsonToken.BOOLEAN -> JsonPrimitive(nextBoolean())
            JsonToken.NULL -> {
                nextNull()
                JsonNull.INSTANCE
            }
            else -> error("Invalid model JSON")
        }
    }

    // Copy of the tree with numbers turned into their string form.
    private fun scalarTree(value: JsonElement): JsonElement =
        when {
            value.isJsonObject ->
                JsonObject().also { result ->
                    value.asJsonObject.entrySet().forEach {
                        result.add(it.key, scalarTree(it.value))
                    }
                }
            value.isJsonArray ->
                JsonArray().also { result ->
                    value.asJsonArray.forEach { result.add(scalarTree(it)) }
                }
            // A BigDecimal number becomes its string form, e.g. 1.50 stays "1.50".
            value.isJsonPrimitive && value.asJsonPrimitive.isNumber ->
                JsonPrimitive(value.asString)
            else -> value
        }
}
