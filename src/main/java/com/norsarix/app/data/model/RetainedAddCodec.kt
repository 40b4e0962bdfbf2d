/*
 * Builds RetainedAddSummary values from two sources. Storage records are copied field by field,
 * with each stored flow mapped to the RetainedAddFlow of the same name. JSON objects are checked
 * strictly. decode first requires exactly the seven known keys, then reads each one through
 * helpers that check its type and throw IllegalArgumentException on any mismatch. decodeAll
 * decodes the elements in order and then rejects a catalog in which a handle repeats.
 */
package com.norsarix.app.data.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norsarix.storage.StoredAddFlow
import com.norsarix.storage.StoredAddSummary

/** Decodes retained Add summaries from storage records and from JSON. */
object RetainedAddCodec {

    /** Maps stored Add summaries to their retained Add form. */
    fun decodeStored(values: List<StoredAddSummary>): List<RetainedAddSummary> =
        values.map { value ->
            RetainedAddSummary(
                target = RetainedAddTarget(
                    flow = when (value.flow) {
                        StoredAddFlow.Manual -> RetainedAddFlow.Manual
                        StoredAddFlow.Quick -> RetainedAddFlow.Quick
                        StoredAddFlow.Inventorize -> RetainedAddFlow.Inventorize
                        StoredAddFlow.Batch -> RetainedAddFlow.Batch
                    },
                    handle = value.handle,
                ),
                parentId = value.parentId,
                name = value.name,
                savedCount = value.savedCount,
                remainingCount = value.remainingCount,
                needsAttention = value.needsAttention,
            )
        }

    private const val HANDLE = "handle"
    private const val FLOW = "flow"
    private const val PARENT_ID = "parent_id"
    private const val NAME = "name"
    private const val SAVED_COUNT = "saved_count"
    private const val REMAINING_COUNT = "remaining_count"
    private const val NEEDS_ATTENTION = "needs_attention"

    // Allow-list: a record must have exactly these fields, and nothing more.
    private val FIELDS: Set<String> = setOf(
        HANDLE, FLOW, PARENT_ID, NAME, SAVED_COUNT, REMAINING_COUNT, NEEDS_ATTENTION,
    )

    fun decode(value: JsonElement): RetainedAddSummary {
        require(value.isJsonObject) { "Expected retained Add record" }
        val row = value.asJsonObject
        // Because this compares whole sets, both a missing key and an extra key fail here before
        // any field is read, and key order does not matter.
        require(row.keySet() == FIELDS) { "Invalid retained Add fields" }

        return RetainedAddSummary(
            target = RetainedAddTarget(
                flow = RetainedAddFlow.fromWire(text(row.require(FLOW))),
                handle = text(row.require(HANDLE)),
            ),
            parentId = nullableText(row.require(PARENT_ID)),
            name = text(row.require(NAME)),
            savedCount = count(row.require(SAVED_COUNT)),
            remainingCount = count(row.require(REMAINING_COUNT)),
            needsAttention = flag(row.require(NEEDS_ATTENTION)),
        )
    }

    /**
     * Decodes an ordered Add catalog; every handle in it must be unique.
     */
    fun decodeAll(values: List<JsonObject>): List<RetainedAddSummary> {
        // A malformed element throws from decode and stops the whole catalog, so no partial list
        // is returned.
        val summaries = values.map(::decode)
        // Putting the handles into a set and comparing sizes finds repeats: handles a, b, a give a
        // set of size 2 against 3 summaries, so the catalog is rejected.
        require(summaries.map { it.target.handle }.toSet().size == summaries.size) {
            "Retained Add catalog repeats a handle"
        }
        return summaries
    }

    /**
     * Gson's get returns null only for an absent key; an explicit JSON null comes back as
     * JsonNull, which nullableText accepts.
     */
    private fun JsonObject.require(name: String): JsonElement =
        get(name) ?: throw IllegalArgumentException("Missing retained Add field")

    private fun text(value: JsonElement): String {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString) {
            "Expected retained Add text"
        }
        return value.asString
    }

    private fun nullableText(value: JsonElement): String? =
        if (value.isJsonNull) null else text(value)

    private fun count(value: JsonElement): Int {
        // The value must be a numeric primitive written as a plain non-negative decimal: 0 and 42
        // pass, while -1, 007, 1.0 and 1e3 fail the pattern.
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber &&
            value.asString.matches(Regex("0|[1-9][0-9]*"))) {
            "Expected retained Add count"
        }
        // Text that matches the pattern but is above Int.MAX_VALUE, such as 2147483648, makes
        // toIntOrNull return null.
        return value.asString.toIntOrNull()
            ?: throw IllegalArgumentException("Retained Add count is too large")
    }

    private fun flag(value: JsonElement): Boolean {
        require(value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) {
            "Expected retained Add flag"
        }
        return value.asBoolean
    }
}
