/*
 * Declares the suspending calls that connect an inventory, each taking the person's authorization
 * and an inventory id. prepareConnection sends a checkpoint and returns either a complete snapshot
 * or the blob ids still missing. uploadConnectionBlob sends one blob by id. commitConnection
 * returns a snapshot, and downloadBlob fetches a blob's bytes.
 */
package com.norsarix.sync

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.storage.ReplicaBlobId
import com.norsarix.storage.ReplicaCheckpointDocument
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaOwnerId
import com.norsarix.storage.ReplicaSnapshotDocument
import java.security.NoSuchAlgorithmException

interface ConnectionTransport {
    @Throws(ProviderUnavailable::class)
    suspend fun prepareConnection(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        checkpoint: ReplicaCheckpointDocument,
        trackingOwner: ReplicaOwnerId?
    ): ConnectionPreparation

    @Throws(ProviderUnavailable::class, NoSuchAlgorithmException::class)
    suspend fun uploadConnectionBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId,
        bytes: ByteArray
    )

    /**
     * Returns the snapshot directly rather than a Complete or Pending result.
     */
    @Throws(ProviderUnavailable::class)
    suspend fun commitConnection(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId
    ): ReplicaSnapshotDocument

    /**
     * Declares no checked exceptions, unlike the other three calls.
     */
    suspend fun downloadBlob(
        authorization: PersonAuthorization,
        inventory: ReplicaInventoryId,
        blob: ReplicaBlobId
    ): ByteArray
}
