package com.norsarix.reconciliation

import com.google.gson.JsonObject

/**
 * A saved operation: its id, its kind if known, its retained body and its dependency list.
 */
internal data class SavedOperation(
    val id: OperationId,
    val kind: SupportedOperationKind?,
    val body: JsonObject,
    val requires: List<OperationId>,
)
