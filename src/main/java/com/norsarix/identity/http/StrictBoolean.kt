/*
 * Decodes a Boolean only from an unquoted JSON true or false and throws SerializationException for
 * anything else; encoding writes the plain boolean.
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
import kotlinx.serialization.json.booleanOrNull

// Accepts only a bare JSON boolean literal; quoted values such as "true" are rejected.
internal object StrictBoolean : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("IdentityBoolean", PrimitiveKind.BOOLEAN)
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
    /**
     * Works only under the Json format, because the decoder is cast to JsonDecoder. Objects and
     * arrays fail the JsonPrimitive check, and a quoted "true" is dropped by isString. A null or a
     * 1 gives no booleanOrNull value, so each of these cases reaches the throw.
     */
    override fun deserialize(decoder: Decoder): Boolean =
        ((decoder as JsonDecoder).decodeJsonElement() as? JsonPrimitive)
            ?.takeUnless { it.isString }
            ?.booleanOrNull
            ?: throw SerializationException("Expected a JSON boolean")
}
