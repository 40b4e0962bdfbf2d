/*
 * Describes one store operation: id, kind, JSON body and required operation ids, empty by default.
 */
package com.norsarix.storage

import com.google.gson.JsonObject
import com.norsarix.reconciliation.SupportedOperationKind

data class StoreOperationRequest(
    val id: ReplicaOperationId,
    val kind: SupportedOperationKind,
    val body: JsonObject,
    val requires: List<ReplicaOperationId> = emptyList(),
)
