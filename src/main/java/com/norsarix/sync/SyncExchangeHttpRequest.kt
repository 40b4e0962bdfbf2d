package com.norsarix.sync

import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.SyncExchangeDocument

/**
 * The internal constructor means only this module (HttpReplicaTransport) creates instances.
 */
data class SyncExchangeHttpRequest internal constructor(
    val inventory: ReplicaInventoryId,
    val document: SyncExchangeDocument,
)
