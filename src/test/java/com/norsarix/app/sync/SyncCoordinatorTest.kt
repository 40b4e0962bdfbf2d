/*
 * Tests SyncCoordinator against a CloudClient whose signed-in person owns a cloud inventory in the
 * local store. The first test calls synchronize directly and checks both the coordinator's reports
 * and the host replica's snapshot. The second test only calls start and relies on
 * DataChangeNotifier.notifyLocalIntent to set off a sync. JUnit makes a new instance for each
 * test, so each test gets its own client.
 */
package com.norsarix.app.sync

import com.norsarix.app.CloudClient
import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.sync.SyncPhase
import com.norsarix.sync.SyncReport
import com.norsarix.sync.cloudInventory
import com.norsarix.sync.newItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Services

@RunWith(RobolectricTestRunner::class)
class SyncCoordinatorTest {
    private val client = CloudClient()

    @Test fun synchronizeCreatesTheCloudInventoryOnTheBackend() = runBlocking<Unit> {
        val person = client.signIn()
        val inventory = client.local.store.cloudInventory(person)
        client.local.store.newItem(person, inventory, "Lamp")
        val coordinator = SyncCoordinator(client.local, client.identity, DataChangeNotifier(), client.telemetry)

        coordinator.synchronize()
        // After synchronize returns, exactly one report is expected, for the one inventory, in the
        // UpToDate phase.
        assertEquals(listOf(SyncReport(inventory, SyncPhase.UpToDate)), coordinator.reports.value)
        // Reads the host replica rather than the local store, so this passes only if the item
        // actually reached the backend.
        assertEquals(listOf("Lamp"), Services.replicas.host.inventorySnapshot(person, inventory).items.values.map { it.name })
    }

    @Test fun startedCoordinatorSynchronizesByItselfAfterALocalChange() = runBlocking<Unit> {
        val person = client.signIn()
        val changes = DataChangeNotifier()
        SyncCoordinator(client.local, client.identity, changes, client.telemetry).apply {
            start()
            val inventory = client.local.store.cloudInventory(person)
            // The collector starts on another thread: a change it did not see yet is lost, so tell again.
            withTimeout(20_000) { while (reports.value.isEmpty()) { changes.notifyLocalIntent(); delay(1_000) } }
            // The loop above ends on the first non-empty reports value, so that first value must
            // already be the single UpToDate report.
            assertEquals(listOf(SyncReport(inventory, SyncPhase.UpToDate)), reports.value)
        }
    }
}
