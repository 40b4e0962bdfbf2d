/*
 * Carries one operation's header fields, its kind or null when unsupported, the JSON body and the
 * retained envelope JSON.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonElement

internal data class OperationEnvelope(
    val version: Long,
    val id: OperationId,
    val inventoryId: InventoryId,
    val replicaId: ReplicaId,
    val sequence: ULong,
    val observedRevision: ULong,
    val logicalTime: ULong,
    val requires: List<OperationId>,
    val kind: SupportedOperationKind?,
    val body: JsonElement,
    val retainedEnvelope: JsonElement,
)
