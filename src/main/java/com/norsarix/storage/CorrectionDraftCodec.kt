/*
 * Converts correction drafts between Gson JSON objects and the CorrectionDraftDocument model, in
 * both directions. Decoding checks key sets strictly: the top level needs every required key and
 * may add only "replacement", while body, repair and expected objects must match an exact key set.
 * The draft kind is read first and decides whether the body carries "item_id" or "setup", and
 * encoding writes the matching key. Setups, InventoryReader, RecoveryProjectionCodec and
 * AddCorrectionCodec handle the nested values, and filings map to JSON null, a string or a
 * single-key object.
 */
package com.norsarix.storage

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.Setup
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.SnapshotFiling
import com.norsarix.reconciliation.SnapshotItem
import com.norsarix.reconciliation.Wire
import com.norsarix.reconciliation.toWire

internal object CorrectionDraftCodec {
    fun decode(raw: String): CorrectionDraftDocument {
        // Wire.decode parses the text, and asJsonObject throws if the top-level value is not an
        // object.
        return decode(Wire.decode(raw).asJsonObject)
    }

    fun decode(value: JsonObject): CorrectionDraftDocument {
        val requiredKeys = setOf(
            DRAFT_ID,
            KIND,
            BEFORE,
            SETUP,
            BODY,
            CHECKPOINT_TOKEN,
            REVIEW_HANDLE
        )
        val optionalKeys = setOf(REPLACEMENT)
        // Gson lists keys whose value is JSON null in keySet, so review_handle must be present
        // even when it holds null. Any key outside the two sets, or any missing required key,
        // fails with IllegalArgumentException.
        require(
            value.keySet().all { it in requiredKeys + optionalKeys } &&
                value.keySet().containsAll(requiredKeys)
        ) {
            "Invalid correction draft document"
        }
        // The kind is decoded before the body because decodeBody uses it to choose the body's
        // allowed keys.
        val kind = CorrectionOperationKind.fromWire(required(value, KIND).asString)
        val beforeEnvelope = required(value, BEFORE).asJsonObject
        val setup = Setups.readSetup(required(value, SETUP).asJsonObject)
        // A replacement is optional, so an absent key gives null, but a key that is present must
        // hold an object.
        return CorrectionDraftDocument(
            draftId = required(value, DRAFT_ID).asString,
            kind = kind,
            before = InventoryReader.read(beforeEnvelope),
            setup = setup,
            body = decodeBody(required(value, BODY).asJsonObject, kind),
            checkpointToken = required(value, CHECKPOINT_TOKEN).asString,
            reviewHandle = nullableText(required(value, REVIEW_HANDLE)),
            replacement = value.get(REPLACEMENT)?.asJsonObject
                ?.let { RecoveryProjectionCodec.decodeReplacement(it) }
        )
    }

    /**
     * The replacement key is added only when a replacement exists, which matches decode treating
     * it as optional.
     */
    fun document(value: CorrectionDraftDocument): JsonObject {
        val result = Store.obj(
            DRAFT_ID to value.draftId,
            KIND to value.kind.wireName,
            BEFORE to value.before.retainedEnvelope,
            SETUP to value.setup.toWire(),
            BODY to body(value.body),
            CHECKPOINT_TOKEN to value.checkpointToken,
            REVIEW_HANDLE to value.reviewHandle
        )
        value.replacement?.let { result.add(REPLACEMENT, it.retainedEnvelope()) }
        return result
    }

    fun body(value: CorrectionBodyDocument): JsonObject {
        val result = Store.obj(
            EXPECTED_SETUP to value.expectedSetup.toWire(),
            REPAIRS to JsonArray().apply {
                value.repairs.forEach { add(repair(it)) }
            }
        )
        // Only the field for the body's own kind is written, and requireNotNull throws
        // IllegalArgumentException if that field is null. For example, a Setup body writes its
        // replacement setup under "setup" and never writes item_id.
        when (value.kind) {
            CorrectionOperationKind.Item -> result.addProperty(ITEM_ID, requireNotNull(value.itemId))
            CorrectionOperationKind.Setup -> result.add(SETUP, requireNotNull(value.replacementSetup).toWire())
        }
        return result
    }

    /**
     * The item's current kind id, filing and details become the expected state. The repair's own
     * kind id starts null and its mappings start empty, and its filing starts as a copy of the
     * item's filing.
     */
    fun newRepair(item: SnapshotItem): CorrectionRepairDocument {
        return CorrectionRepairDocument(
            itemId = item.id,
            expected = CorrectionExpectedDocument(item.kindId, item.filing, item.details),
            kindId = null,
            filing = item.filing,
            mappings = emptyList()
        )
    }

    /**
     * Each repair yields only its item id, chosen kind id and filing, without the expected state
     * or the mappings.
     */
    fun choices(value: CorrectionBodyDocument): JsonArray {
        return JsonArray().apply {
            value.repairs.forEach { repair ->
                add(Store.obj(
                    ITEM_ID to repair.itemId,
                    KIND_ID to repair.kindId,
                    FILE_IN to filing(repair.filing)
                ))
            }
        }
    }

    /**
     * These readers take a body object and throw through required when the key is absent.
     */
    fun itemId(value: JsonObject): String = required(value, ITEM_ID).asString

    fun replacementSetup(value: JsonObject): Setup {
        return Setups.readSetup(required(value, SETUP).asJsonObject)
    }

    fun decodeBody(value: JsonObject, kind: CorrectionOperationKind): CorrectionBodyDocument {
        val keys = setOf(EXPECTED_SETUP, REPAIRS) + when (kind) {
            CorrectionOperationKind.Item -> setOf(ITEM_ID)
            CorrectionOperationKind.Setup -> setOf(SETUP)
        }
        // This is set equality, so an Item body must have exactly expected_setup, repairs and
        // item_id, and an extra "setup" key makes it fail.
        require(value.keySet() == keys) { "Invalid correction body" }
        return CorrectionBodyDocument(
            kind = kind,
            expectedSetup = Setups.readSetup(required(value, EXPECTED_SETUP).asJsonObject),
            repairs = required(value, REPAIRS).asJsonArray.map { decodeRepair(it.asJsonObject) },
            replacementSetup = if (kind == CorrectionOperationKind.Setup) {
                Setups.readSetup(required(value, SETUP).asJsonObject)
            } else {
                null
            },
            itemId = if (kind == CorrectionOperationKind.Item) required(value, ITEM_ID).asString else null
        )
    }

    private fun decodeRepair(value: JsonObject): CorrectionRepairDocument {
        // The top-level "details" of a repair holds mappings decoded by AddCorrectionCodec, while
        // "details" inside "expected" holds snapshot details read by InventoryReader.
        require(value.keySet() == setOf(ITEM_ID, EXPECTED, KIND_ID, FILE_IN, DETAILS)) {
            "Invalid correction repair"
        }
        val expected = required(value, EXPECTED).asJsonObject
        require(expected.keySet() == setOf(KIND_ID, FILE_IN, DETAILS)) {
            "Invalid expected correction Item"
        }
        return CorrectionRepairDocument(
            itemId = required(value, ITEM_ID).asString,
            expected = CorrectionExpectedDocument(
                kindId = required(expected, KIND_ID).asString,
                filing = decodeFiling(required(expected, FILE_IN)),
                details = required(expected, DETAILS).asJsonArray.map { InventoryReader.detail(it.asJsonObject) }
            ),
            kindId = nullableText(required(value, KIND_ID)),
            filing = decodeFiling(required(value, FILE_IN)),
            mappings = required(value, DETAILS).asJsonArray.map { AddCorrectionCodec.decodeMapping(it.asJsonObject) }
        )
    }

    private fun repair(value: CorrectionRepairDocument): JsonObject {
        return Store.obj(
            ITEM_ID to value.itemId,
            EXPECTED to Store.obj(
                KIND_ID to value.expected.kindId,
                FILE_IN to filing(value.expected.filing),
                DETAILS to JsonArray().apply {
                    value.expected.details.forEach { add(it.retainedEnvelope) }
                }
            ),
            KIND_ID to value.kindId,
            FILE_IN to filing(value.filing),
            DETAILS to AddCorrectionCodec.mappings(value.mappings)
        )
    }

    /**
     * Example: null gives InventoryRoot, "a1" gives InItem("a1"), and {"needs_location":"a1"}
     * gives NeedsLocation("a1"). An array, or an object with any other key set, throws.
     */
    private fun decodeFiling(value: JsonElement): SnapshotFiling {
        return when {
            value.isJsonNull -> SnapshotFiling.InventoryRoot
            value.isJsonPrimitive -> SnapshotFiling.InItem(value.asString)
            value.isJsonObject && value.asJsonObject.keySet() == setOf(NEEDS_LOCATION) ->
                SnapshotFiling.NeedsLocation(required(value.asJsonObject, NEEDS_LOCATION).asString)
            else -> throw IllegalArgumentException("Invalid correction filing")
        }
    }

    /**
     * This is the inverse of decodeFiling, so every filing written here decodes back to the same
     * variant.
     */
    private fun filing(value: SnapshotFiling): JsonElement = when (value) {
        SnapshotFiling.InventoryRoot -> JsonNull.INSTANCE
        is SnapshotFiling.InItem -> JsonPrimitive(value.itemId)
        is SnapshotFiling.NeedsLocation -> Store.obj(NEEDS_LOCATION to value.deletedItemId)
    }

    private fun required(value: JsonObject, name: String): JsonElement {
        // error throws IllegalStateException, not the IllegalArgumentException that require
        // throws, and its message does not name the field.
        return value.get(name) ?: error("Missing correction draft field")
    }

    /**
     * Any value that is not null goes through asString, which throws for objects and arrays.
     */
    private fun nullableText(element: JsonElement): String? = if (element.isJsonNull) {
        null
    } else {
        element.asString
    }

    /**
     * Several names are used at more than one level. SETUP appears at the top level and in Setup
     * bodies, and ITEM_ID, KIND_ID, FILE_IN and DETAILS appear in bodies, repairs, expected
     * objects and choices.
     */
    private const val DRAFT_ID = "draft_id"
    private const val KIND = "kind"
    private const val BEFORE = "before"
    private const val SETUP = "setup"
    private const val BODY = "body"
    private const val CHECKPOINT_TOKEN = "checkpoint_token"
    private const val REVIEW_HANDLE = "review_handle"
    private const val REPLACEMENT = "replacement"
    private const val EXPECTED_SETUP = "expected_setup"
    private const val REPAIRS = "repairs"
    private const val ITEM_ID = "item_id"
    private const val EXPECTED = "expected"
    private const val KIND_ID = "kind_id"
    private const val FILE_IN = "file_in"
    private const val DETAILS = "details"
    private const val NEEDS_LOCATION = "needs_location"
}
