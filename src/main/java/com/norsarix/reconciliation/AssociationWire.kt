package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Incoming associations are decoded by the association codec. */
public fun admittedAssociation(link: JsonElement): Association = AssociationInputCodec.inventory(link)

/** Encodes an association as its wire object; a missing role is written as JSON null. */
public fun Association.toWire(): JsonObject {
    // Read once so kind and item id come from the same designation; when it is absent, both role
    // fields are still written as JSON null rather than left out.
    val designation = role.get()
    return document(
        "ends" to strings(listOf(first.value, second.value)),
        "role" to (designation?.kind?.let { JsonPrimitive(it.wireName) } ?: JsonNull.INSTANCE),
        "role_item_id" to (designation?.itemId?.value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE),
    )
}
