/*
 * Describes one replica operation: each parsed field is nullable so absent values stay null, while
 * the non-null retainedEnvelope keeps the raw JSON.
 */
package com.norsarix.storage

import com.google.gson.JsonElement

data class ReplicaOperationDescriptor(
    val id: ReplicaOperationId?,
    val version: Long?,
    val inventoryId: ReplicaInventoryId?,
    val kind: ReplicaOperationKind?,
    val replicaId: ReplicaClientId?,
    val sequence: ULong?,
    val observedRevision: ULong?,
    val logicalTime: ULong?,
    val requires: List<ReplicaOperationId>?,
    val body: ReplicaOperationBody?,
    val retainedEnvelope: JsonElement,
)
