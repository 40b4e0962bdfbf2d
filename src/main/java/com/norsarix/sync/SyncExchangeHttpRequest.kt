package com.norsarix.sync

import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.SyncExchangeDocument

/**
 * The private constructor means only this class's own members can create instances.
 */
data class SyncExchangeHttpRequest private constructor(
    val inventory: ReplicaInventoryId,
    val document: SyncExchangeDocument,
)
