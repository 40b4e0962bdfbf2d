/*
 * Copies a cloud Inventory into a new local Inventory within one synchronized transaction, giving
 * each copied owner an id from Store.id(). Metadata keyed by person and destination records the
 * request, so repeating the same request returns the destination's snapshot, while a different one
 * fails. Boundary hits follow the order state, journal, commit.
 */
package com.norsarix.storage

import com.norsarix.reconciliation.InventoryReader
import com.norsarix.reconciliation.InventorySnapshot

/** Copies one stored cloud Inventory into its own local Inventory with fresh owner ids. */
fun Store.cloneToLocal(person: String, sourceInventory: String, destinationInventory: String): InventorySnapshot =
    synchronized(this) {
        require(destinationInventory.matches(Regex("[0-9a-f]{32}")) && destinationInventory != sourceInventory)
        transaction {
            val key = "clone:$person:$destinationInventory"
            val request = Store.encoded(Store.obj("source_inventory" to sourceInventory, "destination_inventory" to destinationInventory))
            // A replay is checked before the mode check, so it still succeeds if the source's mode
            // has changed since.
            metadata(key)?.also {
                check(it == request) { "This Clone already copies another Inventory." }
                return@transaction inventorySnapshot(person, destinationInventory)
            }
            check(inventoryMode(person, sourceInventory) == "cloud") { "Only a cloud Inventory can be copied to this device." }
            val admittedSource = inventorySnapshot(person, sourceInventory)
            val source = admittedSource.retainedEnvelope
            val identity = trackingOwnerIdentity(person, sourceInventory)
            val ownerIds = admittedSource.owners.keys.associateWith { Store.id() }
            val copy = InventoryCloneCodec.copy(source, destinationInventory, ownerIds)
            create(person, "local", copy)
            // The tracking owner becomes null when it had none or is not among the copied owners.
            val destinationIdentity = identity.copy(identity.ownerId?.let { ownerIds[it] })
            rememberTrackingOwner(destinationInventory, destinationIdentity)
            hit(Store.Boundary.StateWritten)
            saveMetadata(key, request)
            hit(Store.Boundary.JournalWritten)
            InventoryReader.read(copy)
        }.also { hit(Store.Boundary.Committed) }
    }
