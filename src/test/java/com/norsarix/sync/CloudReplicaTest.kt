package com.norsarix.sync

import android.app.Activity
import android.app.Application
import com.norsarix.identity.CloudSession
import com.norsarix.identity.CredentialVault
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.RefreshProvider
import com.norsarix.identity.StoredSession
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.NewInventoryDocument
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaProgress
import com.norsarix.storage.Store
import com.norsarix.storage.createWithReceipt
import com.norsarix.storage.installReplica
import com.norsarix.storage.prepareReplica
import com.norsarix.storage.stageReplicaBlob
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Services
import stubs.cloudPerson

/** Inventories through the backend and object storage stand-ins (stubs.Services), photos by R2 grants. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudReplicaTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { Services.start(it) }
    private val transport = R2ReplicaTransport(Services.API_ORIGIN, OkHttpClient())

    @Test fun localInventoryIsConnectedSynchronizedAndInstalledOnAnotherDevice() = runBlocking<Unit> {
        val (person, tokens) = cloudPerson(activity, "google-oauth2|2024")
        val store = Store(activity)
        val local = store.localPerson()
        val inventory = Store.id()
        val owner = Store.id()
        store.createWithReceipt(local, InventoryStorageMode.Local, NewInventoryDocument(inventory, "Home", setup, owner, "me", null), "creation:$inventory", "{}")
        store.newItem(local, inventory, "Lamp", png + 1)

        // Connecting uploads the photo the backend lacks and links the "me" Owner to the Person.
        val target = InventoryConnectionTarget(local, person, inventory, owner)
        assertEquals(ConnectionPhase.Connected, InventoryConnector(store, transport).connect(target, tokens.accessToken))
        store.newItem(person, inventory, "Chair", png + 2)
        val session = CloudSession(object : CredentialVault {
            var saved: StoredSession? = StoredSession(person, tokens, System.currentTimeMillis() / 1000 + 60)
            override fun read() = saved
            override fun write(value: StoredSession?) { saved = value }
        }, object : RefreshProvider { override suspend fun renew(refreshToken: String) = error("not renewed") })
        assertEquals(listOf(SyncReport(inventory, SyncPhase.UpToDate)), CloudSynchronizer(store, session, transport).synchronize())

        // Another device of the Person installs the cloud copy, downloading both photos.
        val other = Store(activity, "other.sqlite")
        val authorization = PersonAuthorization(person, tokens.accessToken)
        assertEquals(listOf(ReplicaInventoryId(inventory)), transport.inventories(authorization))
        val download = other.prepareReplica(person, inventory, transport.snapshot(authorization, ReplicaInventoryId(inventory)))
        download.missingBlobs.forEach { other.stageReplicaBlob(person, inventory, it.value, transport.downloadBlob(authorization, ReplicaInventoryId(inventory), it)) }
        assertEquals(2, download.missingBlobs.size)
        assertEquals(ReplicaProgress.Ready, other.installReplica(person, inventory))
        assertEquals(setOf("Lamp", "Chair"), other.inventorySnapshot(person, inventory).items.values.map { it.name }.toSet())
    }
}
