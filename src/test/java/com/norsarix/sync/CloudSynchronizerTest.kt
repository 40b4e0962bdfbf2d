/*
 * Tests CloudSynchronizer against an HTTPS MockWebServer obtained from localHttps. The server
 * either dispatches requests to a ReplicaHost built on a second Store, host, or returns queued
 * error responses. Items are created in store, and the assertions compare the local side with
 * host. The session's vault starts with tokens, its refresh provider throws, and its trailing
 * lambda returns 1000 on every call. After each test, the server is shut down and both Stores are
 * closed.
 */
package com.norsarix.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.CloudUse
import com.norsarix.identity.CredentialVault
import com.norsarix.identity.RefreshProvider
import com.norsarix.identity.StoredSession
import com.norsarix.identity.TokenSet
import com.norsarix.identity.localHttps
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.Store
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.pendingCloudCreation
import com.norsarix.storage.syncCreationBasis
import com.norsarix.storage.syncRequest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.replica.ReplicaHost

@RunWith(RobolectricTestRunner::class)
class CloudSynchronizerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = Store(context)
    private val host = Store(context, "host.sqlite")
    private val person = Store.id()
    /**
     * The first element of the pair is the server, started right away. The second is the client
     * handed to the transports.
     */
    private val https = localHttps()
    private val server = https.first.apply { start() }
    private val session = CloudSession(object : CredentialVault {
        var saved: StoredSession? = StoredSession(person, TokenSet("access", "refresh", 4000), 1000)
        override fun read() = saved
        override fun write(value: StoredSession?) { saved = value }
    }, object : RefreshProvider {
        override suspend fun renew(refreshToken: String) = error("not renewed")
    }) { 1000 }
    /**
     * This synchronizer uses R2ReplicaTransport and is shared by the tests that do not build their
     * own.
     */
    private val synchronizer = CloudSynchronizer(store, session, R2ReplicaTransport(server.url("/").toString(), https.second))

    /**
     * Shutting down the server before closing the Stores means no dispatched request reaches a
     * closed host.
     */
    @After fun stop() {
        server.shutdown()
        store.close()
        host.close()
    }

    /**
     * Creating the Inventory leaves its cloud creation pending. One foreground run must create it
     * remotely, send the Cup and clear the queue. host must then hold exactly that item.
     */
    @Test fun localChangeIsCreatedInTheCloudExchangedAndAccepted() = runBlocking {
        server.dispatcher = ReplicaHost(host)
        val inventory = store.cloudInventory(person)
        val cup = store.newItem(person, inventory, "Cup")
        assertEquals(listOf(SyncReport(inventory, SyncPhase.UpToDate)), synchronizer.synchronize(CloudUse.ForegroundAction))
        assertFalse(store.pendingCloudCreation(person, inventory))
        assertTrue(store.syncRequest(person, inventory).operations.isEmpty())
        assertEquals(setOf(cup.id), host.inventorySnapshot(person, inventory).items.keys)
        // With nothing left to send, the next run only fetches the snapshot.
        assertEquals(listOf(SyncReport(inventory, SyncPhase.UpToDate)), synchronizer.synchronize(CloudUse.BackgroundSync))
        // takeRequests drains every recorded request from both runs. last() is therefore the
        // second run's final call, a GET with no POST after it.
        assertEquals("GET /api/inventories/$inventory/sync", server.takeRequests().last())
    }

    @Test fun photosAreUploadedBeforeTheExchangeAndFetchedBeforeAcceptance() = runBlocking {
        server.dispatcher = ReplicaHost(host)
        // Both synchronizers here use HttpReplicaTransport over the same client instead of the
        // shared R2ReplicaTransport synchronizer.
        val direct = HttpReplicaTransport(server.url("/").toString(), https.second)
        val other = Store(context, "other.sqlite")
        val inventory = store.cloudInventory(person)
        // other creates the same Inventory from store's creation basis, so both Stores synchronize
        // one Inventory through host.
        other.create(person, InventoryStorageMode.Cloud, store.syncCreationBasis(person, inventory))
        store.newItem(person, inventory, "Cup", png)
        // store runs first, so the photo is on host before other synchronizes and fetches it.
        assertEquals(SyncPhase.UpToDate, CloudSynchronizer(store, session, direct).synchronize().single().phase)
        assertEquals(SyncPhase.UpToDate, CloudSynchronizer(other, session, direct).synchronize().single().phase)
        val cup = other.inventorySnapshot(person, inventory).items.values.single()
        // photo returns a pair whose second element is the bytes. Both sides are turned into lists
        // because arrays compare by identity, not content.
        assertEquals(png.toList(), other.photo(person, inventory, cup.photos.single().id).second.toList())
        other.close()
    }

    /**
     * No dispatcher is set, so each run gets the next queued response. Each run has two
     * Inventories but only one queued answer, and every Inventory still gets the same phase, so a
     * Person-wide failure stops the whole run.
     */
    @Test fun personWideFailuresEndTheRunForEveryInventory() = runBlocking {
        // The Inventories are sorted because the reports are expected in ascending id order.
        val inventories = listOf(store.cloudInventory(person), store.cloudInventory(person)).sorted()
        fun reports(phase: SyncPhase) = inventories.map { SyncReport(it, phase) }
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(reports(SyncPhase.Offline), synchronizer.synchronize())
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals(reports(SyncPhase.SignInRequired), synchronizer.synchronize())
        assertEquals(AuthorizationState.FreshSignInRequired, session.state(person))
        // New tokens are stored after the 401, so the 410 run starts from an authenticated
        // session.
        session.authenticated(person, TokenSet("access2", "refresh2", 4000))
        server.enqueue(MockResponse().setResponseCode(410).setBody("""{"code":"person_deleted"}"""))
        assertEquals(reports(SyncPhase.PersonDeleted), synchronizer.synchronize())
        // The deleted Person's cloud copies are erased here too.
        assertTrue(store.cloudInventories(person).isEmpty())
        assertEquals(AuthorizationState.PersonDeleted, session.state(person))
    }

    /**
     * This reads requestCount requests, but takeRequest blocks when the queue is empty. Call it at
     * most once per server: any earlier takeRequest would leave fewer requests than the count, and
     * the last take would block.
     */
    private fun okhttp3.mockwebserver.MockWebServer.takeRequests() =
        List(requestCount) { takeRequest().let { "${it.method} ${it.path}" } }
}
