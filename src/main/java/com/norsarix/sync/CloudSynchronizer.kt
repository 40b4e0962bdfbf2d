package com.norsarix.sync

import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.CloudUse
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.ReplicaDocumentCodec
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaProgress
import com.norsarix.storage.Store
import com.norsarix.storage.acceptSnapshot
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.confirmCloudCreation
import com.norsarix.storage.denyCloudPerson
import com.norsarix.storage.pendingCloudCreation
import com.norsarix.storage.pendingSnapshots
import com.norsarix.storage.retainSnapshot
import com.norsarix.storage.stageSyncBlob
import com.norsarix.storage.syncBlob
import com.norsarix.storage.syncCreationBasis
import com.norsarix.storage.syncRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Synchronizes every cloud Inventory of the signed-in Person, one report per Inventory. The mutex
 * keeps runs from overlapping.
 */
class CloudSynchronizer(
    private val store: Store,
    private val session: CloudSession,
    private val transport: ReplicaTransport,
) {
    private val mutex = Mutex()

    suspend fun synchronize(use: CloudUse = CloudUse.ForegroundAction): List<SyncReport> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Idle and local work never touch the network.
            if (use == CloudUse.Idle || use == CloudUse.LocalWork) return@withLock emptyList()
            val person = session.personId() ?: return@withLock emptyList()
            val inventories = store.cloudInventories(person)
            val reports = mutableListOf<SyncReport>()
            // Inventories not reached when a Person-wide failure ends the run all get its phase.
            fun rest(phase: SyncPhase) = reports + inventories.drop(reports.size).map { SyncReport(it, phase) }
            var token: String? = null
            try {
                if (store.cloudPersonDenied(person) || session.state(person) == AuthorizationState.PersonDeleted) throw PersonDeleted()
                token = session.tokenFor(use, person)
                val authorization = PersonAuthorization(person, checkNotNull(token))
                inventories.forEach { inventory ->
                    // A failure of one Inventory is reported for it alone; Person-wide ones end the run.
                    val phase = try {
                        synchronize(authorization, inventory).toSyncPhase()
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: PersonDeleted) {
                        throw failure
                    } catch (failure: SignInRequired) {
                        throw failure
                    } catch (failure: ProviderUnavailable) {
                        throw failure
                    } catch (_: Exception) {
                        SyncPhase.Failed
                    }
                    reports += SyncReport(inventory, phase)
                }
                reports
            } catch (_: PersonDeleted) {
                store.denyCloudPerson(person)
                session.personDeleted(person)
                rest(SyncPhase.PersonDeleted)
            } catch (_: SignInRequired) {
                token?.let { session.accessRejected(it, person) }
                rest(SyncPhase.SignInRequired)
            } catch (_: ProviderUnavailable) {
                rest(SyncPhase.Offline)
            }
        }
    }

    /**
     * Creates the cloud Inventory if still pending, uploads the photos of the local changes,
     * exchanges them (or only fetches the snapshot), retains the answer, stages the photos it
     * brings and accepts it.
     */
    private suspend fun synchronize(authorization: PersonAuthorization, inventory: String): ReplicaProgress {
        val person = authorization.personId
        val id = ReplicaInventoryId(inventory)
        if (store.pendingCloudCreation(person, inventory)) {
            transport.createInventory(authorization, store.syncCreationBasis(person, inventory))
            store.confirmCloudCreation(person, inventory)
        }
        val request = store.syncRequest(person, inventory)
        ReplicaDocumentCodec.blobIds(request).forEach { blob ->
            transport.uploadBlob(authorization, id, blob, store.syncBlob(person, inventory, blob.value).second)
        }
        val snapshot = if (request.operations.isEmpty()) transport.snapshot(authorization, id) else transport.exchange(authorization, id, request)
        // Retained first, so a failed photo download keeps the answer for the next run.
        store.retainSnapshot(person, inventory, snapshot)
        val local = ReplicaDocumentCodec.blobIds(store.replicaCheckpoint(person, inventory)).toSet()
        store.pendingSnapshots(person, inventory).flatMap { ReplicaDocumentCodec.blobIds(it) }.distinct()
            .filter { it !in local }
            .forEach { blob -> store.stageSyncBlob(person, inventory, blob.value, transport.downloadBlob(authorization, id, blob)) }
        return store.acceptSnapshot(person, inventory, snapshot)
    }

    private fun ReplicaProgress.toSyncPhase(): SyncPhase = when (this) {
        ReplicaProgress.Ready -> SyncPhase.UpToDate
        ReplicaProgress.WaitingForUpdate -> SyncPhase.WaitingForUpdate
        ReplicaProgress.WaitingForHistory -> SyncPhase.WaitingForHistory
    }
}
