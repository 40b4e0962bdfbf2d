/*
 * Holds one operation: ordering counters, optional intent, prerequisite ids and raw JSON.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class Operation(
    val id: OperationId,
    val replica: ReplicaId,
    val sequence: ULong,
    val observed: ULong,
    val time: ULong,
    val intent: Intent?,
    val requires: List<OperationId>,
    val raw: JsonElement,
) {
    /**
     * Only DeleteItem and CancelAction intents are terminal, and a null intent is not.
     */
    val terminal: Boolean get() = intent is Intent.DeleteItem || intent is Intent.CancelAction
}
