/*
 * Connects a local person to a cloud inventory and reports the outcome as a ConnectionPhase,
 * running on the IO dispatcher and one attempt at a time. The store builds a connection document,
 * which the transport sends. If the server lacks blobs, they are uploaded and the connection is
 * committed, which yields the snapshot. The store then takes the snapshot, fetches the blobs it
 * lacks, and finishes. Known identity errors become their own phases. A deleted person is recorded
 * so that later calls stop early.
 */
package com.norsarix.sync

import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaOwnerId
import com.norsarix.storage.ReplicaProgress
import com.norsarix.storage.Store
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.completeConnection
import com.norsarix.storage.connectionBlob
import com.norsarix.storage.denyCloudPerson
import com.norsarix.storage.prepareConnection
import com.norsarix.storage.receiveConnection
import com.norsarix.storage.stageReplicaBlob
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class InventoryConnector(
    private val store: Store,
    private val transport: ConnectionTransport
) {
    /**
     * Held for a whole connect call, so attempts through this instance never overlap and store
     * steps for different targets do not interleave.
     */
    private val mutex = Mutex()

    suspend fun connect(
        target: InventoryConnectionTarget,
        token: String
    ): ConnectionPhase = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Set by the PersonDeleted handler below, so once a person is denied, every later call
            // returns without any store preparation or network work.
            if (store.cloudPersonDenied(target.person)) return@withLock ConnectionPhase.PersonDeleted
            try {
                val auth = PersonAuthorization(target.person, token)
                val inventory = ReplicaInventoryId(target.inventory)
                val trackingOwner = target.trackingOwner?.let(::ReplicaOwnerId)
                val document = store.prepareConnection(
                    target.localPerson,
                    target.person,
                    target.inventory,
                    target.trackingOwner
                )
                // Complete means the server already has every blob and returns the snapshot at
                // once. Pending lists the blobs to send, and the snapshot comes from the commit.
                val snapshot = when (val preparation = transport.prepareConnection(auth, inventory, document, trackingOwner)) {
                    is ConnectionPreparation.Complete -> preparation.snapshot
                    is ConnectionPreparation.Pending -> {
                        // Blobs go one at a time in list order. The first failed upload ends the
                        // attempt before the commit, and the catch blocks below map that error.
                        preparation.missingBlobs.forEach { sha ->
                            val blob = store.connectionBlob(target.localPerson, target.person, target.inventory, sha.value)
                            transport.uploadConnectionBlob(auth, inventory, sha, blob)
                        }
                        transport.commitConnection(auth, inventory)
                    }
                }
                // The store reports which blobs it lacks for this snapshot. Each one is downloaded
                // and staged under the person and inventory before completion.
                val download = store.receiveConnection(target.localPerson, target.person, target.inventory, snapshot)
                download.missingBlobs.forEach { sha ->
                    val blob = transport.downloadBlob(auth, inventory, sha)
                    store.stageReplicaBlob(target.person, target.inventory, sha.value, blob)
                }
                // The store's progress becomes the returned phase. For example, WaitingForHistory
                // is returned as WaitingForHistory, not Connected.
                store.completeConnection(target.localPerson, target.person, target.inventory).toConnectionPhase()
            } catch (error: CancellationException) {
                // Cancellation must propagate instead of being reported as a failed connection
                throw error
            } catch (_: PersonDeleted) {
                // Recording the denial makes the check at the top short-circuit future attempts
                // for this person.
                store.denyCloudPerson(target.person)
                ConnectionPhase.PersonDeleted
            } catch (_: SignInRequired) {
                ConnectionPhase.SignInRequired
            } catch (_: ProviderUnavailable) {
                ConnectionPhase.Offline
            } catch (_: Exception) {
                // Any other exception, including a store failure, is reported as Failed and not
                // rethrown.
                ConnectionPhase.Failed
            }
        }
    }
}

/**
 * Maps each replica progress value one to one onto a connection phase.
 */
internal fun ReplicaProgress.toConnectionPhase(): ConnectionPhase =
    when (this) {
        ReplicaProgress.Ready -> ConnectionPhase.Connected
        ReplicaProgress.WaitingForUpdate -> ConnectionPhase.WaitingForUpdate
        ReplicaProgress.WaitingForHistory -> ConnectionPhase.WaitingForHistory
    }
