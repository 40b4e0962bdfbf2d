/*
 * Pairs optional owner, person and operation identities with the retained JSON envelope.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

data class ReplicaOperationBody(
    val ownerId: ReplicaOwnerId?,
    val personId: ReplicaPersonId?,
    val operationId: ReplicaOperationId?,
    val retainedEnvelope: JsonObject,
)
