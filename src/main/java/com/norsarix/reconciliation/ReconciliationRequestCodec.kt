/*
 * Decodes a reconciliation request JSON envelope into a ReconciliationRequestDocument. decode
 * first passes the whole envelope to Wire.canonical, then requires an object with a format member.
 * It reads each remaining field inside staged, so an Invalid thrown while reading one field marks
 * only that field Rejected instead of aborting the decode. candidateState separately copies out
 * the basis without validating it.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.SortedMap

internal object ReconciliationRequestCodec {
    private const val SCHEMA = "schema"
    private const val BASIS = "basis"
    private const val INVENTORY_ID = "inventory_id"
    private const val OPERATIONS = "operations"
    private const val REVISIONS = "revisions"
    private const val COMMITTED_DELETED = "committed_deleted"
    private const val FORMAT = "format"

    /**
     * Returns a deep copy of the basis member, or an empty object when the value is not an object
     * or has no basis member.
     */
    fun candidateState(value: JsonElement): JsonElement {
        val basis = value.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.get(BASIS)
            ?.deepCopy()
        return basis ?: JsonObject()
    }

    fun decode(value: JsonElement): ReconciliationRequestDocument {
        Wire.canonical(value)
        requireWire(value.isJsonObject, "request_object")
        val request = value.asJsonObject
        // Format is read outside staged, so a missing format member throws Invalid out of decode
        // rather than becoming a rejected field.
        val format = required(request, FORMAT)
        return ReconciliationRequestDocument(
            format = if (format == JsonPrimitive(2)) {
                ReconciliationRequestFormat.Current
            } else {
                ReconciliationRequestFormat.Unsupported
            },
            basis = staged { basis(request) },
            operations = staged { arr(required(request, OPERATIONS)).map { it.deepCopy() } },
            revisions = staged { revisionViews(required(request, REVISIONS)) },
            committedDeleted = staged {
                // Because staged wraps the whole list, one failing entry rejects the entire field
                // rather than dropping only that entry.
                arr(required(request, COMMITTED_DELETED)).map { ItemId(id(it)) }
            },
            retainedEnvelope = value
        )
    }

    /**
     * A missing basis or schema throws, so the caller's staged rejects the whole basis. An
     * unsupported schema yields Unsupported instead, and inventory_id is staged on its own, so its
     * failure leaves the rest of the basis in place.
     */
    private fun basis(request: JsonObject): ReconciliationBasisDocument {
        val retained = obj(required(request, BASIS))
        val schema = required(retained, SCHEMA)
        return ReconciliationBasisDocument(
            if (Reconciliation.supportsSchema(schema)) {
                ReconciliationInventorySchema.Current
            } else {
                ReconciliationInventorySchema.Unsupported
            },
            staged { InventoryId(id(required(retained, INVENTORY_ID))) },
            retained
        )
    }

    private fun required(request: JsonObject, field: String): JsonElement =
        request[field] ?: throw Invalid("input_shape")

    /**
     * Member names are parsed as counters, and the sorted map orders views by numeric revision:
     * keys "10" and "2" iterate as 2, then 10.
     */
    private fun revisionViews(
        value: JsonElement
    ): SortedMap<ULong, Set<OperationId>> {
        val views = sortedMapOf<ULong, Set<OperationId>>()
        obj(value).entrySet().forEach { (key, rawView) ->
            val revision = counter(JsonPrimitive(key))
            // Revision 0 is refused, and each view must be a JSON array.
            requireWire(revision > 0uL && rawView.isJsonArray, "revision_view")
            val observed = arr(rawView).map { OperationId(text(it)) }
            // Duplicate operation ids within one revision view are rejected.
            requireWire(observed.size == observed.toSet().size, "revision_view")
            views[revision] = observed.toSet()
        }
        return views
    }
}
