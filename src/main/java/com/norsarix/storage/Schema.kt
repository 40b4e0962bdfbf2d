/*
 * Checks that an opened SQLite database has exactly the expected local store layout, or builds it
 * from the bundled schema.sql when the database holds no user tables or views. The expected layout
 * is the private tables list, where each documents() call adds a view plus its record and document
 * tables. initialize compares, in order, the names and kinds of objects, each object's column
 * names, the single stored version row and the trigger names. Any difference throws
 * SchemaResetRequired rather than migrating.
 */
package com.norsarix.storage

import android.content.res.AssetManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

object Schema {
    /**
     * kind must equal the type column of sqlite_master, so it is either "table" or "view".
     */
    private data class Table(
        val name: String,
        val columns: Set<String>,
        val kind: String = "table",
    )

    /**
     * Sets are compared as sets, so column order in the database does not matter, but any extra or
     * missing column does.
     */
    private val tables = listOf(
        Table("store_version", setOf("version")),
        Table("staged_blob", setOf("person_id", "blob_id", "media_type", "bytes")),
        Table("stored_object", setOf("person_id", "blob_id", "object_key", "etag", "byte_length")),
        Table("retained_blob", setOf("person_id", "blob_id", "media_type"), "view"),
        Table("blob_root", setOf("person_id", "inventory_id", "category", "reference_id", "blob_id")),
        Table("local_metadata", setOf("key", "value")),
        Table("replica_transfer_blob", setOf("person_id", "inventory_id", "blob_id")),
    ) + documents(
        "inventory_state",
        setOf("inventory_id", "person_id", "mode", "replica_id", "next_sequence"),
        setOf("inventory_id"),
        setOf("state", "checkpoint", "sync_metadata"),
    ) + documents(
        "intent_draft",
        setOf("inventory_id", "id"),
        setOf("inventory_id", "id"),
        setOf("payload"),
    ) + documents(
        "intent_receipt",
        setOf("inventory_id", "id"),
        setOf("inventory_id", "id"),
        setOf("payload", "result"),
    ) + documents(
        "preset_entry",
        setOf("person_id", "scope", "preset_id"),
        setOf("person_id", "scope", "preset_id"),
        setOf("record"),
    ) + documents(
        "preset_write",
        setOf("sequence", "person_id", "scope", "action_id"),
        setOf("person_id", "scope", "action_id"),
        setOf("payload", "proposal", "receipt"),
    ) + documents(
        "replica_transfer",
        setOf("inventory_id", "person_id"),
        setOf("inventory_id"),
        setOf("snapshot"),
    )

    fun initialize(database: SQLiteDatabase, assets: AssetManager) {
        // Builds a map from object name to its type, skipping SQLite's internal objects and
        // Android's android_metadata table.
        val existing = database.rawQuery(
            "SELECT name,type FROM sqlite_master WHERE type IN ('table','view') " +
                "AND name NOT GLOB 'sqlite_*' AND name!='android_metadata'",
            null,
        ).use { cursor ->
            buildMap {
                while (cursor.moveToNext()) {
                    put(cursor.getString(0), cursor.getString(1))
                }
            }
        }
        // No user objects means a fresh database. The script is split on "\n-- statement\n"
        // markers, and drop(1) discards any text before the first marker, so each remaining piece
        // is run as one statement.
        if (existing.isEmpty()) {
            assets.open("schema.sql")
                .bufferedReader()
                .use { it.readText() }
                .split("\n-- statement\n")
                .drop(1)
                .forEach(database::execSQL)
            return
        }
        // Fails if any expected name is missing or extra, or if a name exists with the wrong kind,
        // for example retained_blob stored as a table instead of a view.
        if (existing.keys != tables.map { it.name }.toSet() ||
            tables.any { existing[it.name] != it.kind }
        ) {
            throw SchemaResetRequired()
        }
        tables.forEach { table ->
            val columns = database.rawQuery("PRAGMA table_info(\"${table.name}\")", null)
                .use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(1)) } }
            if (columns != table.columns) {
                throw SchemaResetRequired()
            }
        }
        // Passes only when store_version has exactly one row, and that row holds an integer equal
        // to 7.
        val version = database.rawQuery("SELECT version FROM store_version", null).use { cursor ->
            cursor.moveToFirst() && cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER &&
                cursor.getLong(0) == 7L && !cursor.moveToNext()
        }
        if (!version) {
            throw SchemaResetRequired()
        }
        // Every view except retained_blob comes from documents(), so this expects insert, update
        // and delete triggers for the six document views, such as intent_draft_insert: 18 names in
        // all. Extra triggers also fail the check.
        val expectedTriggers = tables.filter { it.kind == "view" && it.name != "retained_blob" }
            .flatMap { table -> listOf("insert", "update", "delete").map { "${table.name}_$it" } }
            .toSet()
        val triggers = database.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='trigger'",
            null,
        ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        if (triggers != expectedTriggers) {
            throw SchemaResetRequired()
        }
    }

    /**
     * For intent_draft this gives the view intent_draft (inventory_id, id, payload), the table
     * intent_draft_record (inventory_id, id) and the table intent_draft_document (inventory_id,
     * id, document, ordinal, value).
     */
    private fun documents(
        name: String,
        metadata: Set<String>,
        keys: Set<String>,
        fields: Set<String>,
    ) = listOf(
        Table(name, metadata + fields, "view"),
        Table("${name}_record", metadata),
        Table("${name}_document", keys + setOf("document", "ordinal", "value")),
    )
}
