/*
 * Wraps a single inventory id as a cloud inventory record.
 */
package com.norsarix.sync

import com.norsarix.storage.ReplicaInventoryId

internal data class CloudInventoryRecord(
    val id: ReplicaInventoryId
)
