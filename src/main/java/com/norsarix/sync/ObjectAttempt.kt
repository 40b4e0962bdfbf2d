/*
 * Pairs an object id with the replica inventory it belongs to.
 */
package com.norsarix.sync

import com.norsarix.storage.ReplicaInventoryId

data class ObjectAttempt(
    val inventory: ReplicaInventoryId,
    val id: String,
)
