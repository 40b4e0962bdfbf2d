/*
 * Decodes provider response bytes into a serializable type in three steps: strict UTF-8 decoding,
 * a scan that rejects nesting deeper than 64 or unmatched closers, then parsing with the lenient
 * shared configuration.
 */
package com.norsarix.identity.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Unknown response fields are skipped instead of failing decoding.
 */
internal val identityJson = Json { ignoreUnknownKeys = true }

internal fun <T> decodeIdentityResponse(serializer: KSerializer<T>, bytes: ByteArray): T {
    // Malformed UTF-8 throws here rather than turning into replacement characters.
    val text = bytes.decodeToString(throwOnInvalidSequence = true)
    // Scan bracket nesting outside of string literals before handing the text to the parser.
    var depth = 0
    var inString = false
    // Set after a backslash so the next character, such as an escaped quote, cannot end the
    // string.
    var escaped = false
    for (character in text) {
        if (inString) {
            if (escaped) escaped = false else when (character) {
                '\\' -> escaped = true
                '"' -> inString = false
            }
        } else when (character) {
            '"' -> inString = true
            '{', '[' -> if (++depth > 64) throw SerializationException("JSON nesting limit exceeded")
            '}', ']' -> if (--depth < 0) throw SerializationException("Invalid JSON structure")
        }
    }
    return identityJson.decodeFromString(serializer, text)
}
