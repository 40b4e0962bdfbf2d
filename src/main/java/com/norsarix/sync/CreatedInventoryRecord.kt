/*
 * Wraps one inventory id as a created-inventory record.
 */
package com.norsarix.sync

import com.norsarix.storage.ReplicaInventoryId

internal data class CreatedInventoryRecord(
    val inventoryId: ReplicaInventoryId
)
