/*
 * Tests Reconciliation.evaluate on small journals. Each journal is a wire document holding a Home
 * basis, one replica's operations, and empty revisions and deletions. The tests cover applying an
 * operation, refusing an invalid one along with the operation that requires it, and rejecting a
 * journal that reuses a sequence number. A last test checks that Search.project marks matched
 * words. The hex and starter helpers are shared with PresetLibraryTest.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class ReconciliationTest {
    private val inventory = hex(1)
    private val owner = OwnerId(hex(2))

    // A Home inventory from the bundled starter catalog, with one owner and the named items.
    private fun basis(vararg names: String): JsonObject {
        val setup = Setups.readSetup(starter("home"))
        val items = names.withIndex().associate { (index, name) ->
            val id = ItemId(hex(100 + index))
            // Each item belongs to the single owner, uses the setup's catch-all kind, and is filed
            // at the root; the !! fails if the setup has no catch-all.
            id to Item(FieldRead.Value(id), name, "", owner, setup.metadata.catchAll!!, FieldRead.Value(Filing.Root), null, emptyList(), emptyList())
        }
        val catalog = Catalog("Home", setup, mapOf(owner to Owner("Me", null)), owner, emptyList())
        return Inventory(catalog, items.toMutableMap(), mutableMapOf()).toWire(inventory)
    }

    // One replica's operation; its logical time equals its sequence.
    private fun operation(id: Int, sequence: Int, change: CatalogChange, requires: List<Int> = emptyList()): JsonObject {
        val encoded = change.encode()
        // Every operation claims the same replica hex(3), so sequences must be unique across the
        // whole list.
        return document(
            "version" to JsonPrimitive(1), "id" to JsonPrimitive(hex(id)), "inventory_id" to JsonPrimitive(inventory),
            "replica_id" to JsonPrimitive(hex(3)), "sequence" to JsonPrimitive("$sequence"),
            "observed_revision" to JsonPrimitive("0"), "logical_time" to JsonPrimitive("$sequence"),
            "requires" to strings(requires.map(::hex)), "kind" to JsonPrimitive(encoded.kind.wireName), "body" to encoded.body,
        )
    }

    /**
     * The basis has no items, so each operation only meets the starter catalog and its one owner.
     */
    private fun evaluate(vararg operations: JsonObject) = Reconciliation.evaluate(document(
        "format" to JsonPrimitive(2), "basis" to basis(), "operations" to JsonArray().apply { operations.forEach(::add) },
        "revisions" to JsonObject(), "committed_deleted" to JsonArray(),
    ))

    @Test fun appliesAnAcceptedOperation() {
        val result = evaluate(operation(10, 1, CatalogChange.CreateOwner(OwnerId(hex(5)), "Sam")))
        assertEquals(ReconciliationStatus.Evaluated, result.status)
        // An accepted operation is Effective with code applied.
        assertEquals(ReconciliationOutcome(ReconciliationOutcomeStatus.Effective, "applied"), result.outcome(OperationId(hex(10))))
        // The evaluated state is read back through readInventory to find the created owner.
        assertEquals("Sam", readInventory(result.evaluatedState()).catalog.owners.getValue(OwnerId(hex(5))).name)
    }

    @Test fun refusesABlankOwnerAndWhatRequiresIt() {
        val result = evaluate(
            operation(10, 1, CatalogChange.CreateOwner(OwnerId(hex(5)), " ")),
            operation(11, 2, CatalogChange.DefaultOwner(OwnerId(hex(5))), requires = listOf(10)),
        )
        // A name of one space counts as blank and is refused with owner_shape.
        assertEquals(ReconciliationOutcome(ReconciliationOutcomeStatus.Ineffective, "owner_shape"), result.outcome(OperationId(hex(10))))
        // Operation 11 lists operation 10 in requires, so it fails with required_effect_missing
        // when 10 has no effect.
        assertEquals("required_effect_missing", result.outcome(OperationId(hex(11))).code)
        // With both refused, the default owner is still the basis owner.
        assertEquals(owner.value, result.evaluatedState()["default_owner_id"].asString)
    }

    @Test fun rejectsAJournalThatReusesASequence() {
        // Both operations use sequence 1 from the same replica, so the whole journal is judged
        // malformed instead of one operation being refused.
        val result = evaluate(operation(10, 1, CatalogChange.RenameInventory("Flat")), operation(11, 1, CatalogChange.RenameInventory("Loft")))
        assertEquals(ReconciliationStatus.Malformed, result.status)
        assertEquals("replica_sequence_reused", result.code)
    }

    @Test fun searchMarksTheMatchedWords() {
        val hits = Search.project(basis("Cordless drill", "Hammer"), "DRILL")
        assertEquals("Cordless drill", hits.single().name)
        // Matching ignores case: "DRILL" marks "drill", which starts after the 9 characters of
        // "Cordless " and ends at 14, giving TextSpan(9, 14).
        assertEquals(listOf(TextSpan(9, 14)), hits.single().nameSpans)
    }
}

/**
 * Writes n in lowercase hex, left-padded with zeros to 32 characters; for example hex(10) is 31
 * zeros followed by a.
 */
internal fun hex(n: Int) = n.toString(16).padStart(32, '0')

/**
 * Loads a bundled starter setup by preset id with fixed version 1, no key overrides, and
 * assignment id hex(4).
 */
internal fun starter(preset: String) = Setups.starter(com.google.gson.JsonParser.parseString(
    """{"preset_id":"$preset","version":1,"retained_kind_keys":null,"container_kind_keys":null,"assignment_id":"${hex(4)}"}""",
))
