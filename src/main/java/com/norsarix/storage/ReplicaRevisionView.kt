/*
 * Pairs a revision's operation ids with its retained JSON envelope.
 */
package com.norsarix.storage

import com.google.gson.JsonElement

data class ReplicaRevisionView(
    val operationIds: List<ReplicaOperationId>,
    val retainedEnvelope: JsonElement
)
