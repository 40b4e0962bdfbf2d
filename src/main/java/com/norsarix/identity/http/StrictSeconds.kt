/*
 * Decodes a Long count of seconds only from an unquoted, canonical, nonnegative JSON integer and
 * throws SerializationException otherwise; encoding writes the plain long.
 */
package com.norsarix.identity.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

// Accepts only an unquoted nonnegative integer without sign, fraction or leading zeros.
internal object StrictSeconds : KSerializer<Long> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("IdentitySeconds", PrimitiveKind.LONG)
    /**
     * Matches 0 and 30, but not 030, -5, 1.5 or 1e3.
     */
    private val INTEGER = Regex("0|[1-9][0-9]*")
    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)
    /**
     * A quoted "30" is dropped by isString before the pattern is tried. Digits that match the
     * pattern can still exceed the Long range, as 9223372036854775808 does, so a null from
     * toLongOrNull also leads to the throw.
     */
    override fun deserialize(decoder: Decoder): Long =
        ((decoder as JsonDecoder).decodeJsonElement() as? JsonPrimitive)
            ?.takeUnless { it.isString }
            ?.content
            ?.takeIf { INTEGER.matches(it) }
            ?.toLongOrNull() ?: throw SerializationException("Expected nonnegative integer seconds")
}
