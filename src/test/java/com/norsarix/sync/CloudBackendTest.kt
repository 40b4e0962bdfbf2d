/*
 * Runs two end-to-end scenarios against the backend and object storage that Services.start brings
 * up on a Robolectric activity. The first connects a local Inventory to the cloud, synchronizes
 * it, and installs the cloud copy into a second Store. The second saves presets on two Stores and
 * expects an edit based on an outdated revision to need review. A Store opened under another name
 * ("other.sqlite") acts as a second device in the same process. Every session comes from
 * session(), whose vault already holds tokens and whose refresh provider throws, so any renewal
 * attempt fails the test.
 */
package com.norsarix.sync

import android.app.Activity
import android.app.Application
import com.norsarix.identity.CloudSession
import com.norsarix.identity.CredentialVault
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.RefreshProvider
import com.norsarix.identity.StoredSession
import com.norsarix.identity.TokenSet
import com.norsarix.reconciliation.PresetChange
import com.norsarix.reconciliation.PresetContent
import com.norsarix.reconciliation.PresetId
import com.norsarix.reconciliation.PresetRequest
import com.norsarix.reconciliation.PresetWriteId
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.NewInventoryDocument
import com.norsarix.storage.PresetScope
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaProgress
import com.norsarix.storage.Store
import com.norsarix.storage.createWithReceipt
import com.norsarix.storage.installReplica
import com.norsarix.storage.prepareReplica
import com.norsarix.storage.presets
import com.norsarix.storage.resumeCloudPerson
import com.norsarix.storage.savePreset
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

/** Inventories and presets through the backend and object storage stand-ins (stubs.Services). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudBackendTest {
    /**
     * Property initializers run each time JUnit builds the test instance, so Services.start runs
     * before every test method. The same activity is then the context for every Store.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { Services.start(it) }
    /**
     * One transport, aimed at Services.API_ORIGIN, serves the connector, the synchronizer and the
     * second device's reads in the first test.
     */
    private val transport = R2ReplicaTransport(Services.API_ORIGIN, OkHttpClient())

    /**
     * Each call makes a fresh in-memory vault, so sessions are never shared between synchronizers.
     * Within one session, write replaces the stored value, and later reads see the update or a
     * null.
     */
    private fun session(person: String, tokens: TokenSet) = CloudSession(object : CredentialVault {
        // The third value is in epoch seconds: milliseconds divided by 1000, plus 60. For example,
        // 1_700_000_000_123 ms gives 1_700_000_060.
        var saved: StoredSession? = StoredSession(person, tokens, System.currentTimeMillis() / 1000 + 60)
        override fun read() = saved
        override fun write(value: StoredSession?) { saved = value }
    }, object : RefreshProvider { override suspend fun renew(refreshToken: String) = error("not renewed") })

    /**
     * The Inventory starts in Local mode under the store's local person with one photographed
     * item. It is then connected to the cloud person and given a second photographed item. The
     * test checks that a fresh Store can rebuild both items from the cloud.
     */
    @Test fun localInventoryIsConnectedSynchronizedAndInstalledOnAnotherDevice() = runBlocking<Unit> {
        val (person, tokens) = cloudPerson(activity, "google-oauth2|2024")
        val store = Store(activity)
        val local = store.localPerson()
        val inventory = Store.id()
        val owner = Store.id()
        // The receipt key is "creation:" followed by the Inventory id, the same form
        // cloudInventory in SyncFixtures uses.
        store.createWithReceipt(local, InventoryStorageMode.Local, NewInventoryDocument(inventory, "Home", setup, owner, "me", null), "creation:$inventory", "{}")
        // png + 1 and, later, png + 2 give the two items different photo bytes. The other device
        // therefore expects two missing blobs rather than one shared blob.
        store.newItem(local, inventory, "Lamp", png + 1)

        // Connecting uploads the photo the backend lacks and links the "me" Owner to the Person.
        val target = InventoryConnectionTarget(local, person, inventory, owner)
        // The connector gets only the raw access token, not a CloudSession. Connected is the
        // expected phase once the upload and linking succeed.
        assertEquals(ConnectionPhase.Connected, InventoryConnector(store, transport).connect(target, tokens.accessToken))
        // After connecting, items are written under the cloud person instead of local, because the
        // Inventory now belongs to that person in this Store.
        store.newItem(person, inventory, "Chair", png + 2)
        assertEquals(listOf(SyncReport(inventory, SyncPhase.UpToDate)), CloudSynchronizer(store, session(person, tokens), transport).synchronize())

        // Another device of the Person installs the cloud copy, downloading both photos.
        val other = Store(activity, "other.sqlite")
        val authorization = PersonAuthorization(person, tokens.accessToken)
        assertEquals(listOf(ReplicaInventoryId(inventory)), transport.inventories(authorization))
        // prepareReplica takes the downloaded snapshot and returns the blobs this Store lacks.
        // Each blob is downloaded and staged before installReplica, which then reports Ready.
        val download = other.prepareReplica(person, inventory, transport.snapshot(authorization, ReplicaInventoryId(inventory)))
        download.missingBlobs.forEach { other.stageReplicaBlob(person, inventory, it.value, transport.downloadBlob(authorization, ReplicaInventoryId(inventory), it)) }
        // The count is read from the list prepareReplica returned, not from a fresh query after
        // staging.
        assertEquals(2, download.missingBlobs.size)
        assertEquals(ReplicaProgress.Ready, other.installReplica(person, inventory))
        assertEquals(setOf("Lamp", "Chair"), other.inventorySnapshot(person, inventory).items.values.map { it.name }.toSet())
    }

    /**
     * The first Store saves Kit, and both Stores synchronize, so the second Store holds the
     * record. Each Store then edits from that same revision. The first Store synchronizes first
     * and its Tools is accepted. The second Store's Gear then gets NeedsReview, and its visible
     * record shows Tools.
     */
    @Test fun presetSavedOnOneDeviceReachesAnotherWhereAnEditOfTheSameRevisionNeedsReview() = runBlocking<Unit> {
        val (person, tokens) = cloudPerson(activity, "google-oauth2|31")
        val first = Store(activity)
        val second = Store(activity, "other.sqlite")
        // Both Stores resume the same cloud person, each with its own fresh id.
        listOf(first, second).forEach { it.resumeCloudPerson(person, Store.id()) }
        // Each call builds a new synchronizer with a new session. The !! throws if synchronize
        // returns null, which fails the test.
        suspend fun Store.synchronize() = PresetSynchronizer(this, session(person, tokens), HttpPresetTransport(Services.API_ORIGIN)).synchronize()!!.phase
        // Every save uses a new write id and the shared preset id. previous is the revision the
        // edit builds on, null for the first save.
        fun Store.save(previous: PresetWriteId?, name: String) =
            savePreset(person, PresetScope.Cloud, PresetRequest(PresetWriteId(Store.id()), preset, previous, PresetChange.Put(PresetContent(name, setup))))

        first.save(null, "Kit")
        assertEquals(PresetSyncPhase.UpToDate, first.synchronize())
        assertEquals(PresetSyncPhase.UpToDate, second.synchronize())
        val record = second.presets(person, PresetScope.Cloud).single()
        assertEquals("Kit", record.content?.name)
        first.save(record.revision, "Tools")
        // Both edits name record.revision as their base. Whichever reaches the backend second is
        // no longer based on the current revision.
        second.save(record.revision, "Gear")
        assertEquals(PresetSyncPhase.UpToDate, first.synchronize())
        assertEquals(PresetSyncPhase.NeedsReview, second.synchronize())
        // The second Store shows the backend's Tools, not its own pending Gear.
        assertEquals("Tools", second.presets(person, PresetScope.Cloud).single().content?.name)
    }

    /**
     * Although declared after the tests, this is initialized at construction, before any test
     * method runs. It is the one preset id shared by every save.
     */
    private val preset = PresetId(Store.id())
}
