/*
 * Turns a JSON error value into a PresetFailure by reading its string code field.
 */
package com.norsarix.sync

import com.google.gson.JsonElement

internal fun presetFailure(value: JsonElement): PresetFailure {
    // Non-objects and missing or non-string codes give null, which falls to Other.
    val code = value.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?.get("code")
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
        ?.asString
    return when (code) {
        "identity_conflict" -> PresetFailure.IdentityChanged
        "identity_unbound" -> PresetFailure.IdentityChanged
        "person_deleted" -> PresetFailure.PersonDeleted
        else -> PresetFailure.Other
    }
}
