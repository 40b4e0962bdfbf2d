/*
 * Converts an identity to and from a JSON object with exactly the fields owner_id and known.
 * Decoding rejects malformed input by throwing IllegalArgumentException.
 */
package com.norsarix.storage

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.norsarix.reconciliation.Wire

private const val KNOWN = "known"
private const val OWNER_ID = "owner_id"

internal object TrackingOwnerCodec {
    private val fields = setOf(OWNER_ID, KNOWN)

    fun decode(raw: String): TrackingOwnerIdentity {
        val element = Wire.decode(raw)
        require(element.isJsonObject) { "Tracking Owner must be an object" }
        val value = element.asJsonObject
        // The key set must match exactly, so {"owner_id":null} alone is rejected, and so is any
        // extra key.
        require(value.keySet() == fields) { "Invalid tracking Owner fields" }
        val ownerId = requireNotNull(value[OWNER_ID]).let { property ->
            when {
                property.isJsonNull -> null
                property.isJsonPrimitive && property.asJsonPrimitive.isString -> property.asString
                else -> throw IllegalArgumentException("Invalid tracking Owner identity")
            }
        }
        val known = requireNotNull(value[KNOWN]).let { property ->
            require(property.isJsonPrimitive && property.asJsonPrimitive.isBoolean) { "Invalid tracking Owner state" }
            property.asBoolean
        }
        return TrackingOwnerIdentity(ownerId, known).also {
            // Rejects an Owner id paired with known=false, the same rule that readers check.
            require(it.known || it.ownerId == null)
        }
    }

    fun encode(value: TrackingOwnerIdentity): String = JsonObject().apply {
        // A null Owner is written as explicit JSON null, so the key stays present for decode's
        // exact-key check.
        if (value.ownerId == null) add(OWNER_ID, JsonNull.INSTANCE)
        else addProperty(OWNER_ID, value.ownerId)
        addProperty(KNOWN, value.known)
    }.let { Store.encoded(it) }
}
