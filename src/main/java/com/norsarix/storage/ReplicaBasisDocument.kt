/*
 * Holds decoded basis fields, each nullable, alongside the JSON object they were read from.
 */
package com.norsarix.storage

import com.google.gson.JsonObject

data class ReplicaBasisDocument(
    val inventoryId: ReplicaInventoryId?,
    val schema: Int?,
    val name: String?,
    val ownerIds: Set<ReplicaOwnerId>?,
    val defaultOwnerId: ReplicaOwnerId?,
    val retainedEnvelope: JsonObject,
)
