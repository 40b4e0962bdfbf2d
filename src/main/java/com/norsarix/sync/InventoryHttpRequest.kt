/*
 * Request body that names a single replica inventory by its id.
 */
package com.norsarix.sync

import com.norsarix.storage.ReplicaInventoryId

data class InventoryHttpRequest(
    val inventory: ReplicaInventoryId,
)
