package com.norsarix.app.data.repository

import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.identity.PersonAuthorization
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaProgress
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.installReplica
import com.norsarix.storage.pendingCloudCreation
import com.norsarix.storage.pendingSyncProgress
import com.norsarix.storage.prepareReplica
import com.norsarix.storage.stageReplicaBlob
import com.norsarix.sync.CloudInventoryTransport
import com.norsarix.sync.ConnectionPhase
import com.norsarix.sync.toConnectionPhase

internal class InventoryOnboarding constructor(
    private val local: LocalInventories,
    private val transport: CloudInventoryTransport,
) {
        // Brings the existing cloud destination's inventories onto this device; inventories
        // already held locally are only checked for pending sync work.
        private suspend fun downloadExistingCloud(
        onboarding: PendingInventoryOnboarding,
        accessToken: String,
    ): ConnectionPhase {
        val personId = checkNotNull(onboarding.personId)
        val cloud = checkNotNull(onboarding.existingCloud)
        val authorization = PersonAuthorization(personId, accessToken)
        val confirmed = transport.inventories(authorization).map(ReplicaInventoryId::value)
        // Only inventories recorded in the onboarding must still be listed; extra cloud
        // inventories are allowed. A missing one throws before anything is downloaded or changed.
        check(cloud.inventories.all(confirmed::contains)) {
            "The existing cloud Inventories changed. Local work is retained."
        }
        val retained = cloudInventories(local.store, personId).toSet()
        for (inventoryId in cloud.inventories) {
            if (inventoryId in retained) {
                val progress = pendingSyncProgress(local.store, personId, inventoryId)
                // A retained inventory with unfinished sync work ends the whole pass, so later
                // inventories wait until it is finished. Pending creation alone maps to
                // WaitingForHistory.
                if (progress != null || pendingCloudCreation(local.store, personId, inventoryId)) {
                    return (progress ?: ReplicaProgress.WaitingForHistory).toConnectionPhase()
                }
                continue
            }
            val target = ReplicaInventoryId(inventoryId)
            val snapshot = transport.snapshot(authorization, target)
            val download = prepareReplica(
                store = local.store,
                personId = personId,
                inventoryId = inventoryId,
                snapshot = snapshot,
            )
            // Every blob the prepared snapshot lacks is staged before installReplica runs.
            for (blobId in download.missingBlobs) {
                stageReplicaBlob(
                    store = local.store,
                    personId = personId,
                    inventoryId = inventoryId,
                    blobId = blobId.value,
                    ciphertext = transport.downloadBlob(
                        authorization,
                        target,
                        blobId,
                    ),
                )
            }
            val progress = installReplica(local.store, personId, inventoryId).toConnectionPhase()
            // The first inventory that does not reach Connected ends the loop. An empty inventory
            // list returns Connected directly.
            if (progress != ConnectionPhase.Connected) return progress
        }
        return ConnectionPhase.Connected
    }
}
