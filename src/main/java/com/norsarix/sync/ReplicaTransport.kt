/*
 * Defines the suspending calls a sync client makes to a replica service, each authorized by a
 * PersonAuthorization. inventories and createInventory have defaults: an empty list, and a thrown
 * ProviderUnavailable. An implementation that leaves them alone therefore lists nothing and cannot
 * create. Both snapshot and exchange return a ReplicaSnapshotDocument. Blobs are addressed by an
 * inventory and a blob id.
 */
package com.norsarix.sync

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.storage.InventoryBasisDocument
import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaSnapshotDocument
import com.norsarix.storage.SyncExchangeDocument
import java.security.NoSuchAlgorithmException

interface ReplicaTransport {
    suspend fun inventories(authorization: PersonAuthorization): List<ReplicaInventoryId> = emptyList()

    @Throws(ProviderUnavailable::class)
    suspend fun createInventory(authorization: PersonAuthorization, basis: InventoryBasisDocument): Unit = throw ProviderUnavailable()

    suspend fun snapshot(authorization: PersonAuthorization, inventory: ReplicaInventoryId): ReplicaSnapshotDocument

    suspend fun exchange(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        request: SyncExchangeDocument,
    ): ReplicaSnapshotDocument

    @Throws(ProviderUnavailable::class, NoSuchAlgorithmException::class)
    suspend fun uploadBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
        bytes: ByteArray,
    )

    suspend fun downloadBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
    ): ByteArray
}
