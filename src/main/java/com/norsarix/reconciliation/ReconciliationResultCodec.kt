/*
 * Converts a ReconciliationResult to and from a JsonObject with seven fixed fields. encode
 * deep-copies state and checkpoint and writes outcomes in sorted id order. decode checks the field
 * names through exact and maps status texts back to enum entries. It rebuilds every id through id
 * and rejects bad input by throwing Invalid or through requireWire.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object ReconciliationResultCodec {
    private const val STATUS = "status"
    private const val CODE = "code"
    private const val STATE = "state"
    private const val DELETED_IDS = "deleted_ids"
    private const val OUTCOMES = "outcomes"
    private const val ORDER = "order"
    private const val DECIDED_IDS = "decided_ids"
    private const val CHECKPOINT = "checkpoint"

    fun encode(value: ReconciliationResult): JsonObject =
        document(
            STATUS to JsonPrimitive(value.status.wireName),
            CODE to JsonPrimitive(value.code),
            STATE to value.state.deepCopy(),
            OUTCOMES to JsonObject().apply {
                // Sorting by operation id fixes the key order of the outcomes object, whatever
                // order the source map iterates in.
                for ((id, outcome) in value.outcomes.toSortedMap()) {
                    add(id.value, document(STATUS to JsonPrimitive(outcome.status.wireName), CODE to JsonPrimitive(outcome.code)))
                }
            },
            ORDER to strings(value.order.map { it.value }),
            DECIDED_IDS to strings(value.decidedIds.map { it.value }),
            CHECKPOINT to value.checkpoint.deepCopy()
        )

    fun decode(value: JsonObject): ReconciliationResult {
        exact(value, arrayOf(STATUS, CODE, STATE, OUTCOMES, ORDER, DECIDED_IDS, CHECKPOINT), "reconciliation_result")
        // A status text that matches no entry gives null, which becomes Invalid.
        val status = ReconciliationStatus.entries.singleOrNull { it.wireName == text(value[STATUS]) }
            ?: throw Invalid("reconciliation_result")
        val outcomes = obj(value[OUTCOMES]).entrySet().associate { (rawId, outcome) ->
            val id = OperationId(id(JsonPrimitive(rawId)))
            exact(outcome, arrayOf(STATUS, CODE), "reconciliation_result")
            val outcomeStatus = ReconciliationOutcomeStatus.entries.singleOrNull { it.wireName == text(outcome[STATUS]) }
                ?: throw Invalid("reconciliation_result")
            id to ReconciliationOutcome(outcomeStatus, text(outcome[CODE]))
        }.toSortedMap()
        // Deleted ids travel inside the state object, when it is one.
        val deleted = value[STATE].takeIf { it.isJsonObject }?.asJsonObject?.get(DELETED_IDS)?.also {
            // A deleted_ids value that is not an array is rejected; a missing one, or a state that
            // is not an object, gives an empty list.
            requireWire(it.isJsonArray, "reconciliation_result")
        }?.asJsonArray?.map { ReconciledItemId(id(it)) } ?: emptyList()
        // Checks that the field is an array before arr reads it, then wraps each element as an
        // OperationId, keeping array order.
        fun ids(field: String): List<OperationId> {
            requireWire(value[field].isJsonArray, "reconciliation_result")
            return arr(value[field]).map { OperationId(id(it)) }
        }
        // State and checkpoint are passed as the input's own elements, not copies.
        return ReconciliationResult(status, text(value[CODE]), value[STATE], outcomes, ids(ORDER), ids(DECIDED_IDS), value[CHECKPOINT], deleted)
    }
}
