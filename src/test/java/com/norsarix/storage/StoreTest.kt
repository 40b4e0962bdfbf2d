/*
 * Exercises Store, the SQLite-backed local store, on real files under Robolectric. Each test
 * starts with a fresh store for the local person and a one-kind setup, and closes the store
 * afterwards. The tests cover item edits, moves, and deletion reviews, and photo staging with byte
 * collection. They also cover cloud preset conflicts, a sync exchange with a second store acting
 * as host, client erasure and person deletion across a reopen, schema checks, and photo
 * validation. Helper methods create inventories and items through the same calls the app uses, so
 * each step depends on the snapshot the previous call returned.
 */
package com.norsarix.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.norsarix.reconciliation.InventorySnapshot
import com.norsarix.reconciliation.PresetChange
import com.norsarix.reconciliation.PresetContent
import com.norsarix.reconciliation.PresetId
import com.norsarix.reconciliation.PresetReceipt
import com.norsarix.reconciliation.PresetRecord
import com.norsarix.reconciliation.PresetRequest
import com.norsarix.reconciliation.PresetSnapshot
import com.norsarix.reconciliation.PresetWriteId
import com.norsarix.reconciliation.Setups
import com.norsarix.reconciliation.SnapshotFiling
import com.norsarix.reconciliation.Wire
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * store is a var so tests can close and reopen it to check what persisted.
     */
    private var store = Store(context)
    /**
     * The person is taken from the fresh store before any test step runs.
     */
    private val person = store.localPerson()
    private val kind = Store.id()
    /**
     * The setup has a single kind, which is a root kind, may contain anything, and is also the
     * catch-all kind; every item below uses it.
     */
    private val setup = Setups.readSetup(
        Wire.decode(
            """{"kinds":{"$kind":{"label":"Thing","root":true,"contains":"any","details":[]}},"kind_order":["$kind"],""" +
                """"catch_all_kind_id":"$kind","icons":{"$kind":null},"initial_units":{}}""",
        ).asJsonObject,
    )
    /**
     * validatePhotoBytes reports these bytes as image/png, which the photo tests rely on.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 1, 2, 3)

    @After
    fun close() = store.close()

    private fun inventory(mode: InventoryStorageMode = InventoryStorageMode.Local): InventorySnapshot {
        val id = Store.id()
        // Each inventory gets new ids and a receipt key built from its id, so repeated calls never
        // collide.
        return store.createWithReceipt(person, mode, NewInventoryDocument(id, "Home", setup, Store.id(), "me", null), "creation:$id", "{}")
    }

    /**
     * saveNewItem returns the whole inventory snapshot, and the new item is picked out by name, so
     * names must be unique within one test.
     */
    private fun item(inventory: InventorySnapshot, name: String) = store.saveNewItem(
        person,
        inventory.id,
        NewItemDocument(Store.id(), name, "", kind, inventory.defaultOwnerId, null),
    ).items.values.single { it.name == name }

    @Test
    fun itemsAreSavedEditedMovedAndDeleted() {
        val inventory = inventory()
        // The store lists only the inventory just created for this person.
        assertEquals(listOf("Home"), store.inventorySnapshots(person).map { it.name })
        val box = item(inventory, "Box")
        val cup = item(inventory, "Cup")
        store.saveItemEdit(person, inventory.id, cup.id, Store.id(), ItemEditPatch(name = "Mug"))
        // The move returns a snapshot, and the cup is read from it with both the new name and the
        // new filing.
        val moved = store.saveItemMove(person, inventory.id, listOf(cup.id), box.id).item(cup.id)
        assertEquals("Mug" to SnapshotFiling.InItem(box.id), moved.name to moved.filing)
        val review = store.reviewDelete(person, inventory.id, box.id)
        // Reviewing the box's deletion also targets the cup filed inside it; ids are sorted so
        // that order does not matter.
        assertEquals(listOf(box.id, cup.id).sorted(), review.request.targetIds)
        // Saving the review removes both items, leaving the inventory empty.
        assertTrue(store.saveDeleteReview(person, inventory.id, review).items.isEmpty())
    }

    @Test
    fun photosAreAttachedAndUnreferencedBytesCollected() {
        val inventory = inventory()
        val cup = item(inventory, "Cup")
        // stagePhoto takes a lease id; the photo attached next is kept by being referenced from
        // the item.
        val photo = store.stagePhoto(person, inventory.id, Store.id(), png)
        store.replaceItemPhotos(person, inventory.id, cup.id, listOf(photo))
        val lease = Store.id()
        // These bytes differ by one byte from the attached photo, so they are stored separately.
        store.stagePhoto(person, inventory.id, lease, png + byteArrayOf(4))
        store.releaseLease(person, inventory.id, lease)
        // After its lease is released, only the second staged blob is unreferenced, so collect
        // removes exactly 1.
        assertEquals(1, store.collect())
        // The attached photo still reads back with its media type and the original bytes.
        assertEquals("image/png" to png.toList(), store.photo(person, inventory.id, photo.id).let { it.first to it.second.toList() })
    }

    @Test
    fun cloudPresetSaveConflictsWithANewerCloudRecord() {
        val preset = PresetId(Store.id())
        val request = PresetRequest(PresetWriteId(Store.id()), preset, null, PresetChange.Put(PresetContent("Kit", setup)))
        // The saved record's revision equals the write id of the request.
        assertEquals(request.id, store.savePreset(person, PresetScope.Cloud, request).record.revision)
        // A cloud save stays pending until the store accepts a receipt for it.
        assertEquals(listOf(request), store.pendingPresetChanges(person))
        assertTrue(store.presetConflicts(person).isEmpty())
        val newer = PresetRecord(preset, PresetWriteId(Store.id()), PresetContent("Other", setup))
        store.acceptPresetSnapshot(person, PresetSnapshot(listOf(newer)))
        // A newer cloud record under the same preset id turns the pending write into a conflict
        // not yet received from the cloud.
        assertEquals(listOf(PresetConflictEntry(request, PresetReceipt.Conflict(newer), false)), store.presetConflicts(person))
        store.acceptPresetReceipt(person, request, PresetReceipt.Conflict(newer))
        // Accepting the matching Conflict receipt marks the entry as received.
        assertTrue(store.presetConflicts(person).single().received)
        // The newer cloud record is what the cloud scope lists now.
        assertEquals(listOf(newer), store.presets(person, PresetScope.Cloud))
    }

    @Test
    fun syncRequestIsHostedAndItsSnapshotAccepted() {
        val inventory = inventory(InventoryStorageMode.Cloud)
        store.confirmCloudCreation(person, inventory.id)
        // A second Store on host.sqlite plays the cloud side; it is created from this store's
        // creation basis and closed at the end.
        val host = Store(context, "host.sqlite")
        host.create(person, InventoryStorageMode.Cloud, store.syncCreationBasis(person, inventory.id))
        // The cup is added after the host copy exists, so the sync request carries exactly that
        // one operation.
        val cup = item(inventory, "Cup")
        val request = store.syncRequest(person, inventory.id)
        assertEquals(1, request.operations.size)
        val snapshot = host.hostExchange(person, inventory.id, request)
        // The host's snapshot brings this replica to Ready and clears the pending operations.
        assertEquals(ReplicaProgress.Ready, store.acceptSnapshot(person, inventory.id, snapshot))
        assertTrue(store.syncRequest(person, inventory.id).operations.isEmpty())
        assertEquals(cup.id, host.inventorySnapshot(person, inventory.id).items.keys.single())
        // Encoding both retained envelopes compares them by content rather than by object
        // identity.
        assertEquals(Store.encoded(snapshot.retainedEnvelope), Store.encoded(host.syncSnapshot(person, inventory.id).retainedEnvelope))
        host.close()
    }

    @Test
    fun localClientErasureRemovesTheReviewedData() {
        val inventory = inventory()
        val review = store.localClientExitReview()
        assertEquals(listOf(LocalClientExitInventory(inventory.id, "Home")), review.inventories)
        // After erasure begins, ordinary reads throw IllegalStateException until the plan is
        // completed.
        val plan = store.beginLocalClientErasure(review)
        assertThrows(IllegalStateException::class.java) { store.inventorySnapshots(person) }
        assertEquals(plan, store.pendingLocalClientErasure())
        store.completeLocalClientErasure(plan)
        store.close()
        // Reopening shows the completed erasure is recorded on disk and no local inventory is
        // left.
        store = Store(context)
        assertTrue(store.isLocalClientErasureComplete(plan.id))
        assertTrue(store.localInventorySnapshots().isEmpty())
    }

    @Test
    fun personDeletionAdmissionIsCancelledOrAccepted() {
        val cloudPerson = Store.id()
        // A cloud person is resumed so that its access can be captured and deletion reviewed.
        store.resumeCloudPerson(cloudPerson, Store.id())
        val access = store.captureCloudAccess(cloudPerson)
        val review = store.reviewPersonDeletion(access)
        val cancelled = store.beginPersonDeletionAdmission(Store.id(), access, review)
        assertEquals(cancelled, store.pendingPersonDeletionAdmission())
        // While an admission is pending, localPerson throws.
        assertThrows(IllegalStateException::class.java) { store.localPerson() }
        // Settling as Cancelled returns no erasure and records the cancellation for that admission
        // id.
        assertNull(store.settlePersonDeletionAdmission(cancelled, PersonDeletionOutcome.Cancelled))
        assertTrue(isPersonDeletionCancelled(store, cancelled.id))
        val accepted = store.beginPersonDeletionAdmission(Store.id(), access, review)
        // Settling as Accepted returns an erasure plan for the reviewed local data under the
        // admission id.
        val erasure = checkNotNull(store.settlePersonDeletionAdmission(accepted, PersonDeletionOutcome.Accepted))
        assertEquals(LocalClientErasure(accepted.id, review.local), erasure)
        assertNull(store.pendingPersonDeletionAdmission())
        store.completeLocalClientErasure(erasure)
        store.close()
        store = Store(context)
        // After the erasure and a reopen, the accepted admission still awaits its receipt
        // acknowledgement.
        assertEquals(accepted.id, store.pendingDeletionReceiptAcknowledgement())
    }

    @Test
    fun schemaRefusesAChangedLayout() {
        // Each change is applied to its own database file: an extra column, a different stored
        // version, and a dropped trigger.
        listOf(
            "ALTER TABLE local_metadata ADD COLUMN extra TEXT",
            "UPDATE store_version SET version=6",
            "DROP TRIGGER preset_entry_update",
        ).forEachIndexed { index, change ->
            Store(context, "changed$index.sqlite").close()
            SQLiteDatabase.openDatabase(File(context.noBackupFilesDir, "changed$index.sqlite").path, null, 0).use { it.execSQL(change) }
            // Reopening a changed file must throw SchemaResetRequired rather than use it.
            assertThrows(SchemaResetRequired::class.java) { Store(context, "changed$index.sqlite") }
        }
    }

    @Test
    fun photoBytesNeedAKnownMediaType() {
        val validated = validatePhotoBytes(png)
        assertEquals("image/png", validated.mediaType)
        // The blob id is 64 characters long.
        assertEquals(64, validated.blobId.length)
        // Bytes that are not of a known media type are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { validatePhotoBytes("GIF89a".toByteArray()) }
    }
}
