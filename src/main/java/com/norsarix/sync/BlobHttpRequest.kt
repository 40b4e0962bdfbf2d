/*
 * Pairs an inventory id with a blob id to address one blob.
 */
package com.norsarix.sync

import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaInventoryId

internal data class BlobHttpRequest(
    val inventory: ReplicaInventoryId,
    val blob: ReplicaBlobId
)
