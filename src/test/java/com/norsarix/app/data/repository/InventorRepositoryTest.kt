/*
 * Robolectric tests of InventorRepository over the app's own LocalInventories, with the catalog,
 * presets and preferences built by hand. create makes an Inventory from a preset and selects it
 * through the catalog, then returns a repository bound to that selection; each test starts with
 * create. The Store is closed after each test. The last two tests check the JPEG cropper and the
 * CropBox clamping and dragging, which need no Inventory.
 */
package com.norsarix.app.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import com.norsarix.app.ai.AddItemFields
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.ItemCreateRequest
import com.norsarix.app.data.model.ItemUpdateRequest
import com.norsarix.app.data.model.RetainedAddFlow
import com.norsarix.app.data.model.RetainedAddTarget
import com.norsarix.app.data.model.SetupSelection
import com.norsarix.app.portrait.AndroidPhotoCropper
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.portrait.CropHandle
import com.norsarix.app.util.PreferencesManager
import com.norsarix.app.util.ServiceEndpoints
import com.norsarix.storage.Store
import dagger.hilt.android.EntryPointAccessors
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InventorRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    // The app's own LocalInventories (and Store); the rest is built as their factories build them.
    private val local = EntryPointAccessors.fromApplication(context, LocalPhotoProvider.Access::class.java).inventories()
    private val changes = DataChangeNotifier()
    /**
     * The null identity leaves the presets without a signed-in Person.
     */
    private val presets = PersonalPresets(local, changes, null)
    private val preferences = PreferencesManager(context, ServiceEndpoints.builtIn) { local.store }
    private val catalog = InventoryCatalog(preferences, changes, local, presets)

    /**
     * Closing the Store after each test lets the next test's application open its own.
     */
    @After
    fun close() = local.store.close()

    /**
     * Writes a blank bitmap of the given size at quality 90; the tests only compare dimensions.
     */
    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Decodes the bytes again to read the width and height the stored or cropped JPEG really has.
     */
    private fun size(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }

    /** Creates an Inventory from a preset and selects it, as the Inventory picker does. */
    private suspend fun create(name: String, presetId: String? = "home"): InventorRepository {
        catalog.refresh()
        // A null presetId matches no preset, so no SetupSelection is passed.
        val preset = catalog.state.value.presets.singleOrNull { it.id == presetId }
        assertTrue(catalog.save(name, null, preset?.let { SetupSelection(it.id, it.version) }))
        // The lookup by name needs the names in a test to be unique, as in Home and Cabin.
        assertTrue(catalog.select(catalog.state.value.inventories.single { it.name == name }.id))
        return InventorRepository(changes, catalog).forSelectedInventory()
    }

    /**
     * single fails the test unless exactly one kind has the label.
     */
    private suspend fun InventorRepository.kind(label: String) = getTypes().single { it.label == label }.id

    @Test
    fun inventoryIsCreatedAndSelected() = runBlocking {
        // Without a chosen setup (Skip to inventory details) the general preset is used.
        val repo = create("Home", null)
        // The general preset's catch-all kind is labelled "Item".
        assertEquals("Item", repo.getTypes().single { it.isCatchAll }.label)
        val home = repo.currentInventory()
        assertEquals(InventoryStorage.Local, home.storage)
        // A new catalog (the next start) restores the selection.
        val next = InventoryCatalog(preferences, changes, local, presets)
        next.refresh()
        assertEquals(home.id, next.state.value.selected?.id)
    }

    @Test
    fun itemWithPhotoIsReadBackWithItsPath() = runBlocking {
        val repo = create("Home")
        val attic = repo.createItem(ItemCreateRequest(typeId = repo.kind("Room"), name = "Attic"))
        // The photo bytes are staged from a stream first and then passed with the create request.
        val shot = repo.photoInputs.copy { jpeg(40, 30).inputStream() }
        val lamp = repo.createItem(ItemCreateRequest(attic.id, typeId = repo.kind("Lamp"), name = "Lamp"), shot)
        assertEquals(listOf("Attic", "Lamp"), repo.getItemPath(lamp.id).map { it.name })
        val photo = repo.getItemPhotos(lamp.id).single()
        assertEquals(photo.id, repo.getItem(lamp.id).primaryPhotoId)
        // The stored photo keeps the 40 by 30 size it was given.
        assertEquals(40 to 30, size(local.store.photo(local.person, lamp.inventoryId, photo.id).second))
    }

    @Test
    fun itemIsEditedAndMoved() = runBlocking {
        val repo = create("Home")
        val attic = repo.createItem(ItemCreateRequest(typeId = repo.kind("Room"), name = "Attic"))
        val cellar = repo.createItem(ItemCreateRequest(typeId = repo.kind("Room"), name = "Cellar"))
        val lamp = repo.createItem(ItemCreateRequest(attic.id, typeId = repo.kind("Lamp"), name = "Lamp"))
        repo.updateItem(lamp.id, ItemUpdateRequest(name = "Desk lamp", description = "Brass"))
        // A move is reviewed first, and only the saved review moves the Item.
        repo.saveMoveReview(repo.reviewMove(listOf(lamp.id), cellar.id))
        assertEquals(listOf("Cellar", "Desk lamp"), repo.getItemPath(lamp.id).map { it.name })
        assertEquals("Brass", repo.getItem(lamp.id).description)
        // After the move the attic has no children left.
        assertEquals(emptyList<Any>(), repo.getItemChildren(attic.id))
    }

    @Test
    fun deleteIsReviewedAndSaved() = runBlocking {
        val repo = create("Home")
        val attic = repo.createItem(ItemCreateRequest(typeId = repo.kind("Room"), name = "Attic"))
        val lamp = repo.createItem(ItemCreateRequest(attic.id, typeId = repo.kind("Lamp"), name = "Lamp"))
        // Deleting the attic takes the lamp with it, so both the snapshot and the Item list are
        // empty.
        val snapshot = repo.saveDeleteReview(repo.reviewDelete(attic.id))
        assertEquals(emptyMap<String, Any>(), snapshot.items)
        assertEquals(emptyList<Any>(), repo.getItems())
        // A photo for the deleted Item is refused, and its staged bytes are let go.
        val shot = repo.photoInputs.copy { jpeg(40, 30).inputStream() }
        assertTrue(runCatching { repo.uploadPhoto(lamp.id, shot) }.isFailure)
        // The count comes back as the string "0": no staged blob is left leased.
        assertEquals("0", local.store.scalar("SELECT count(*) FROM blob_root WHERE category = ?", "lease"))
    }

    @Test
    fun ownersDirectoryChanges() = runBlocking {
        val repo = create("Home")
        // A new Inventory starts with exactly one owner.
        val me = repo.getOwners().single()
        val sam = repo.createOwner("Sam")
        repo.renameOwner(sam.id, "Samuel")
        repo.markOwnerDefault(sam.id)
        // The original owner is deleted only after Sam has been made the default.
        repo.deleteOwner(me.id)
        assertEquals(listOf(sam.copy(name = "Samuel", isDefault = true)), repo.getOwners())
    }

    @Test
    fun presetIsMadeFromTheInventory() = runBlocking {
        val repo = create("Home")
        // checkNotNull fails the test if saving the preset returns null.
        val saved = checkNotNull(presets.save(presets.newFromInventory(repo.inventoryScope.inventoryId)))
        assertEquals(PresetStorage.Local, saved.location.storage)
        // The preset is offered for new Inventories, and one made from it has the same kinds.
        val cabin = create("Cabin", "personal:${PresetStorage.Local.wire}:${saved.id}")
        // The labels are compared in order, so the kinds must come back in the same order too.
        assertEquals(repo.getTypes().map { it.label }, cabin.getTypes().map { it.label })
    }

    @Test
    fun manualAddIsKeptAndResumed() = runBlocking {
        val repo = create("Home")
        val handle = Store.id()
        val draft = repo.beginManualAdd(handle, null)
        val fields = AddItemFields("Toolbox", "", repo.kind("Storage"), draft.item.ownerId, null, null, emptyList())
        // The crop box covers the middle half of the width and all of the height: of 400 by 200,
        // that is 200 by 200.
        repo.retainManualAdd(handle, fields, jpeg(400, 200), CropBox(0.25f, 0f, 0.5f, 1f))
        // After a restart the kept Add is listed and resumes with its fields.
        val next = InventorRepository(changes, catalog).forSelectedInventory()
        assertEquals("Toolbox", next.retainedAdd(RetainedAddTarget(RetainedAddFlow.Manual, handle)).name)
        assertEquals("Toolbox", next.beginManualAdd(handle, null).item.name)
        // The saved Item is looked up under the handle that began the Add.
        val item = next.saveManualAdd(handle).items.getValue(handle)
        next.finishManualAdd(handle)
        assertEquals(200 to 200, size(local.store.photo(local.person, next.inventoryScope.inventoryId, item.photos.single().id).second))
        assertEquals(listOf("Toolbox"), next.getItems().map { it.name })
    }

    @Test
    fun photoIsCroppedToTheBox() {
        // 0.5 of 300 by 100 gives 150 by 50, whatever the box's offsets.
        val cropped = AndroidPhotoCropper.crop(jpeg(300, 100), CropBox(0.1f, 0.5f, 0.5f, 0.5f))
        assertEquals(150 to 50, size(cropped))
    }

    @Test
    fun workOfAnotherClientOrWithoutAnInventoryIsRefused() = runBlocking {
        val repo = create("Home")
        // The scope is copied with a new source id, so it belongs to another Client.
        val foreign = repo.forInventory(repo.inventoryScope.copy(source = Store.id()))
        assertEquals("This work belongs to a different Client.", assertThrows(IllegalStateException::class.java) {
            runBlocking { foreign.getItems() }
        }.message)
        // A repository that was never bound to an Inventory refuses photoUrl.
        assertThrows(IllegalStateException::class.java) { InventorRepository(changes, catalog).photoUrl("x") }
        // Ends with Unit so runBlocking, and the test method, return Unit and not the Throwable
        // from assertThrows.
        Unit
    }

    @Test
    fun cropBoxIsClampedAtThePhotoEdges() {
        // A box larger than the photo on every side clamps to the whole photo.
        assertEquals(CropBox.WHOLE, CropBox(-0.5f, -0.5f, 2f, 2f).clamped())
        // Pushed past the right and bottom edges, a box keeps its least side inside the photo.
        val corner = CropBox(1.5f, 1.5f, 0.5f, 0.5f).clamped()
        // The clamped box ends exactly at the right edge, and its height shrinks to 0.02.
        assertEquals(1f, corner.l + corner.w, 1e-6f)
        assertEquals(0.02f, corner.h, 1e-6f)
        val box = CropBox(0.5f, 0.5f, 0.25f, 0.25f)
        // Dragging the south-east corner by (1, 1) grows the box from 0.25 to 0.5, where it meets
        // the edges at 0.5 + 0.5 = 1.
        assertEquals(CropBox(0.5f, 0.5f, 0.5f, 0.5f), box.drag(CropHandle.Se, 1f, 1f))
        // A move of 1 to the right stops when the right edge reaches 1, so left becomes 0.75.
        assertEquals(CropBox(0.75f, 0.5f, 0.25f, 0.25f), box.drag(CropHandle.Move, 1f, 0f))
        // Dragging the north-west corner 0.5 to the right would leave a width of 0.25 - 0.5, so
        // the width stops at 0.02.
        assertEquals(0.02f, box.drag(CropHandle.Nw, 0.5f, 0f).w, 1e-6f)
    }
}
