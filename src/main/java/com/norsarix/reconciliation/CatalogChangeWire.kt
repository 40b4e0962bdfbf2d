/*
 * Turns each catalog change into an operation kind plus a JSON body, and compares a saved
 * operation with that encoding to recover its action id. A match needs the same kind, an equal
 * body and no declared requirements on the saved operation.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject

/**
 * Each branch writes only the fields its change carries, with ids written through their value
 * property; a DeleteOwner body, for example, holds just owner_id.
 */
internal fun CatalogChange.encode(): EncodedCatalogChange =
    when (this) {
        is CatalogChange.RenameInventory -> EncodedCatalogChange(
            SupportedOperationKind.RenameInventory,
            JsonObject().also { it.addProperty("name", name) },
        )
        is CatalogChange.CreateOwner -> EncodedCatalogChange(
            SupportedOperationKind.CreateOwner,
            JsonObject().also { body ->
                body.addProperty("owner_id", ownerId.value)
                body.addProperty("name", name)
            },
        )
        is CatalogChange.RenameOwner -> EncodedCatalogChange(
            SupportedOperationKind.RenameOwner,
            JsonObject().also { body ->
                body.addProperty("owner_id", ownerId.value)
                body.addProperty("name", name)
            },
        )
        is CatalogChange.LinkOwner -> EncodedCatalogChange(
            SupportedOperationKind.LinkOwner,
            JsonObject().also { body ->
                body.addProperty("owner_id", ownerId.value)
                body.addProperty("person_id", personId.value)
            },
        )
        is CatalogChange.DefaultOwner -> EncodedCatalogChange(
            SupportedOperationKind.DefaultOwner,
            JsonObject().also { it.addProperty("owner_id", ownerId.value) },
        )
        is CatalogChange.DeleteOwner -> EncodedCatalogChange(
            SupportedOperationKind.DeleteOwner,
            JsonObject().also { it.addProperty("owner_id", ownerId.value) },
        )
    }

fun CatalogChange.savedActionId(operation: JsonObject): String? {
    val encoded = encode()
    val saved = OperationEnvelopeCodec.saved(operation)
    // Gson compares JsonObject values by content, so bodies match when they hold the same
    // properties with equal values; a non-empty requires list always yields null.
    return if (saved.kind == encoded.kind && saved.body == encoded.body && saved.requires.isEmpty()) {
        saved.id.value
    } else {
        null
    }
}
