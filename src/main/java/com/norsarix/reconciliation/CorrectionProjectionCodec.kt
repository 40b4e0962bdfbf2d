/*
 * Turns correction proposals and filing projections into Gson JSON trees, keyed by the snake_case
 * names declared below. A proposal becomes its item and kind ids plus one object per row. Each row
 * carries a copy of the source Detail's retained envelope, its choices through
 * DetailProjectionCodec, its default mapping and its candidates. A filing lists its current
 * problem code, its issues and its destinations through InventoryProjectionCodec.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal object CorrectionProjectionCodec {
    private const val ITEM_ID = "item_id"
    private const val KIND_ID = "kind_id"
    private const val ROWS = "rows"
    private const val SOURCE = "source"
    private const val LABEL = "label"
    private const val DISPLAY = "display"
    private const val QUANTITY = "quantity"
    private const val CHOICES = "choices"
    private const val MAPPING = "mapping"
    private const val CANDIDATES = "candidates"
    private const val DETAIL_ID = "detail_id"
    private const val DEFINITION_ID = "definition_id"
    private const val CHOICE_ID = "choice_id"
    private const val CONVERSION = "conversion"
    private const val DEFINITION = "definition"
    private const val SAME_IDENTITY = "same_identity"
    private const val SAME_LABEL = "same_label"
    private const val REQUIRES_CHOICE = "requires_choice"
    private const val CURRENT_CODE = "current_code"
    private const val ISSUES = "issues"
    private const val CODE = "code"
    private const val DESTINATIONS = "destinations"

    fun proposal(value: CorrectionProposal): JsonObject = document(
        ITEM_ID to JsonPrimitive(value.itemId),
        KIND_ID to JsonPrimitive(value.kindId),
        ROWS to JsonArray().apply { value.rows.forEach { add(row(it)) } },
    )

    /**
     * Each proposal is stored under its map key, so an empty map yields an empty object and
     * entries follow the map's iteration order.
     */
    fun proposals(values: Map<String, CorrectionProposal>): JsonObject {
        val entries = JsonObject()
        values.forEach { (key, value) -> entries.add(key, proposal(value)) }
        return entries
    }

    fun filing(value: CorrectionFilingProjection): JsonObject = document(
        ITEM_ID to JsonPrimitive(value.itemId),
        CURRENT_CODE to nullable(value.currentProblem?.wireName),
        ISSUES to JsonArray().apply {
            // Each issue is reduced to its item id and the wire name of its problem.
            value.issues.forEach {
                add(
                    document(
                        ITEM_ID to JsonPrimitive(it.itemId),
                        CODE to JsonPrimitive(it.problem.wireName),
                    ),
                )
            }
        },
        DESTINATIONS to InventoryProjectionCodec.locations(value.destinations),
    )

    /**
     * Yields one mapping per row, in row order, built the same way as the mapping each row embeds.
     */
    fun defaultMappings(value: CorrectionProposal): JsonArray =
        JsonArray().apply { value.rows.forEach { add(mapping(it.defaultMapping)) } }

    fun mapping(value: CorrectionDefaultMapping): JsonObject = document(
        DETAIL_ID to JsonPrimitive(value.detailId),
        DEFINITION_ID to nullable(value.definitionId),
        CHOICE_ID to nullable(value.choiceId),
        CONVERSION to JsonNull.INSTANCE,
    )

    private fun row(value: CorrectionProposalRow): JsonObject = document(
        SOURCE to value.source.retainedEnvelope.deepCopy(),
        LABEL to JsonPrimitive(value.label),
        DISPLAY to JsonPrimitive(value.display),
        QUANTITY to nullable(value.quantity),
        CHOICES to DetailProjectionCodec.choices(value.choices),
        MAPPING to mapping(value.defaultMapping),
        CANDIDATES to JsonArray().apply {
            value.candidates.forEach { add(candidate(it)) }
        },
    )

    /**
     * The definition is written in its own wire form, and the three match flags are copied as
     * given.
     */
    private fun candidate(value: CorrectionDefinitionCandidate): JsonObject = document(
        DEFINITION to value.definition.toWire(),
        SAME_IDENTITY to JsonPrimitive(value.sameIdentity),
        SAME_LABEL to JsonPrimitive(value.sameLabel),
        REQUIRES_CHOICE to JsonPrimitive(value.requiresChoice),
    )

    // Missing strings are written as JSON null rather than omitted.
    private fun nullable(value: String?): JsonElement =
        value?.let(::JsonPrimitive) ?: JsonNull.INSTANCE
}
