/*
 * Converts AI fact data between Gson JSON and Kotlin types. decode reads an AiFact from one JSON
 * element. encode maps the internal proposal model to the public AiFactProposal, passing each
 * ItemDetail through toWire and InventoryReader.detail. envelope then writes that proposal to a
 * JSON object under the details and conflicts keys, with details written by
 * InventorySnapshotCodec.details.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object AiFactCodec {
    private const val ID = "id"
    private const val NAME = "name"
    private const val VALUE = "value"
    private const val DETAILS = "details"
    private const val CONFLICTS = "conflicts"
    private const val LABEL = "label"
    private const val VALUES = "values"
    private const val OPTIONS = "options"

    fun decode(value: JsonElement): AiFact {
        // The shape check, tagged with the code ai_fact_shape, runs before any of the three fields
        // is read.
        value.exact(ID, NAME, VALUE, code = "ai_fact_shape")
        return AiFact(value.get(ID).id(), value.get(NAME).text(), value.get(VALUE).text())
    }

    fun encode(value: AiFactProposalModel) = AiFactProposal(
        details = value.details.map { InventoryReader.detail(it.toWire()) },
        conflicts = value.conflicts.map { conflict ->
            AiFactConflictProposal(
                conflict.label,
                conflict.values,
                conflict.options.map { InventoryReader.detail(it.toWire()) }
            )
        }
    )

    fun envelope(value: AiFactProposal): JsonObject = document(
        DETAILS to InventorySnapshotCodec.details(value.details),
        CONFLICTS to JsonArray().apply {
            // Each conflict becomes one object, in list order, with its values and options kept in
            // their given order.
            value.conflicts.forEach { conflict ->
                add(
                    document(
                        LABEL to JsonPrimitive(conflict.label),
                        VALUES to strings(conflict.values),
                        OPTIONS to InventorySnapshotCodec.details(conflict.options)
                    )
                )
            }
        }
    )
}
