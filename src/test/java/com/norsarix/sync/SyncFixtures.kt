/*
 * Shared fixtures for the sync tests: a Kind id, and a setup read from JSON that makes it the only
 * Kind, root and catch-all. Helpers create a cloud Inventory or a named item in a Store. A short
 * byte array serves as photo content. json() serves a value's canonical bytes as a MockResponse.
 */
package com.norsarix.sync

import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.Wire
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.NewInventoryDocument
import com.norsarix.storage.NewItemDocument
import com.norsarix.storage.Store
import com.norsarix.storage.createWithReceipt
import com.norsarix.storage.saveNewItem
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal val kind = Store.id()
internal val setup = Setups.readSetup(
    Wire.decode(
        """{"kinds":{"$kind":{"label":"Thing","root":true,"contains":"any","details":[]}},"kind_order":["$kind"],""" +
            """"catch_all_kind_id":"$kind","icons":{"$kind":null},"initial_units":{}}""",
    ).asJsonObject,
)

/** A new cloud Inventory of [person] (its cloud creation still pending); returns its id. */
internal fun Store.cloudInventory(person: String): String = Store.id().also { id ->
    createWithReceipt(person, InventoryStorageMode.Cloud, NewInventoryDocument(id, "Home", setup, Store.id(), "me", null), "creation:$id", "{}")
}

/**
 * The saved item is found by name with single, so two items of the same name in one Inventory make
 * this throw.
 */
internal fun Store.newItem(person: String, inventory: String, name: String, photo: ByteArray? = null) = saveNewItem(
    person, inventory, NewItemDocument(Store.id(), name, "", kind, inventorySnapshot(person, inventory).defaultOwnerId, null), photo,
).items.values.single { it.name == name }

internal val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 1, 2, 3)

/**
 * The body holds Wire.canonical bytes, matching the form the transport tests compare sent bodies
 * against.
 */
internal fun json(value: com.google.gson.JsonElement) = MockResponse().setBody(Buffer().write(Wire.canonical(value)))
