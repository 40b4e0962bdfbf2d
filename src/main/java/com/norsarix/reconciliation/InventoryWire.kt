/*
 * readInventory decodes one JSON document through CatalogInputCodec and ItemInputCodec and rejects
 * bad input through requireWire. It checks the catalog first, then each item, then rules across
 * items, then associations. Inventory.toWire writes the same top-level keys back, with schema 2.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** Reads one inventory document and validates its catalog, items and associations. */
fun readInventory(state: JsonObject): Inventory {
    val input = CatalogInputCodec.inventory(state)
    val catalog = validateCatalog(input)
    val rowsRead = obj(input.items)
    requireWire(catalog.owners.containsKey(catalog.defaultOwner), "default_owner_missing")
    val photoIds = linkedSetOf<PhotoId>()
    val rows = linkedMapOf<ItemId, Item>()
    // Items are handled in sorted key order, so the insertion order of rows and the point where a
    // reused photo id is reported do not depend on the order of keys in the JSON. Photo ids must
    // be unique across all items, not only within one item.
    rowsRead.keySet().sorted().forEach {
        val row = ItemInputCodec.complete(checkNotNull(rowsRead[it]))
        row.photos.forEach { photo -> requireWire(photoIds.add(photo.id), "photo_identity_reused") }
        id(JsonPrimitive(it))
        rows[ItemId(it)] = row.also {
            it.kindId.required()
            it.fileIn.requireInventoryReference()
            it.partOf.required()
        }.toDomain()
    }
    // validateItemRecords runs only once every row is in the map, so it sees the complete item set
    // together with the catalog.
    validateItemRecords(rows, catalog)
    return Inventory(catalog, rows, validateAssociations(input).toMutableMap())
}

/** Writes the inventory in its wire shape. */
fun Inventory.toWire(scope: String): JsonObject =
    document(
        "schema" to JsonPrimitive(2),
        "inventory_id" to JsonPrimitive(scope),
        "name" to JsonPrimitive(catalog.name),
        "setup" to catalog.setup.toWire(),
        "owners" to JsonObject().apply { catalog.owners.forEach { (id, owner) -> add(id.value, document("name" to JsonPrimitive(owner.name), "person_id" to (owner.personId?.value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE))) } },
        "default_owner_id" to JsonPrimitive(catalog.defaultOwner.value),
        "items" to JsonObject().apply { items.forEach { (id, item) -> add(id.value, item.toWire()) } },
        "deleted_ids" to strings(catalog.deleted.map(ItemId::value)),
        "associations" to JsonObject().apply { associations.forEach { (id, value) -> add(id.value, value.toWire()) } },
    )
