/*
 * Runs cloud Inventory flows end to end from MainActivity against the services that stubs.Services
 * starts. Each test first starts a new Client process with ServiceEndpoints set. It then signs the
 * Person in, either directly with CloudClient or through the first screen, and drives the UI with
 * the compose helpers. Results are checked in the backend replicas, the object store or the local
 * store. A second device is simulated by closing the store, wiping the app's data and starting a
 * new process. reset closes every launched scenario, clears the endpoints and resets UiTestHooks,
 * so nothing carries into the next test.
 */
package com.norsarix.app.sync

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norsarix.app.CloudClient
import com.norsarix.app.InventorApp
import com.norsarix.app.newClientProcess
import com.norsarix.app.MainActivity
import com.norsarix.app.awaitShown
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.repository.LocalPhotoProvider
import com.norsarix.app.ui.addItem
import com.norsarix.app.ui.await
import com.norsarix.app.ui.components.UiTestHooks
import com.norsarix.app.ui.openInventory
import com.norsarix.app.ui.tagged
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapTagged
import com.norsarix.app.ui.tapText
import com.norsarix.app.ui.type
import com.norsarix.app.ui.until
import com.norsarix.app.util.ServiceEndpoints
import com.norsarix.identity.CloudUse
import com.norsarix.identity.PersonAuthorization
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.Store
import com.norsarix.storage.installReplica
import com.norsarix.storage.prepareReplica
import com.norsarix.storage.reviewDelete
import com.norsarix.storage.saveDeleteReview
import com.norsarix.sync.CloudSynchronizer
import com.norsarix.sync.R2ReplicaTransport
import com.norsarix.sync.cloudInventory
import com.norsarix.sync.newItem
import com.norsarix.reconciliation.SnapshotItem
import dagger.hilt.android.EntryPointAccessors
import java.awt.image.BufferedImage
import java.io.File
import java.security.Security
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Services
import stubs.auth0Configuration
import stubs.backend.AiService
import stubs.keystore.AndroidKeyStoreProvider
import stubs.r2.ObjectStore

/** Cloud Inventories from MainActivity against the stand-ins (stubs.Services). */
@RunWith(RobolectricTestRunner::class)
class CloudInventoryTest {
    /**
     * Empty rule: activities are launched by launch() and tracked in scenarios.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<InventorApp>()
    /**
     * Every test uses this one subject, so both devices in a test sign in as the same Person.
     */
    private val subject = "google-oauth2|1201"

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** MainActivity launched; closed after the test, so its work does not run on into the next. */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    @After fun reset() {
        scenarios.forEach { it.close() }
        ServiceEndpoints.configured = null
        // Clears hooks such as autoShutter and offered photos so they do not leak into the next
        // test.
        UiTestHooks.reset()
    }

    private fun configure() {
        ServiceEndpoints.configured = ServiceEndpoints(Services.API_ORIGIN, "http://127.0.0.1:8001", auth0Configuration)
    }

    /** A new process of the Client on this device (the stand-ins and the device KeyStore there), its app services built while ServiceEndpoints point at the stand-ins. */
    private fun newProcess() {
        // The order matters: services and the KeyStore provider exist and endpoints are set before
        // newClientProcess builds the app services from them.
        Services.start(app)
        Security.addProvider(AndroidKeyStoreProvider())
        configure()
        app.newClientProcess()
        // Grants the camera permission so photo capture does not stop at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** The Person signed in on this device (not through its UI); returns the Person's id. */
    private fun signIn(client: CloudClient = CloudClient()) = runBlocking { client.signIn(subject) }.also { configure() }

    /**
     * Looked up through Hilt on every call, so after a new process it returns that process's
     * inventories.
     */
    private fun local() = EntryPointAccessors.fromApplication(app, LocalPhotoProvider.Access::class.java).inventories()

    /** The device's app data gone, as on a second device of the Person; then a new process. */
    private fun freshDevice() {
        // Closes the open database before its files are deleted.
        local().store.close()
        // Deletes the contents of the three directories but keeps the directories themselves.
        listOf(app.noBackupFilesDir, app.filesDir, app.cacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
        newProcess()
    }

    /** A red square on white, queued for the camera, which takes it at once. */
    private fun offerPhoto() {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        // White 64 by 64 background with a red 32 by 32 square from 16 to 48 on both axes.
        image.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 64, 64); color = java.awt.Color.RED; fillRect(16, 16, 32, 32); dispose() }
        // nanoTime makes each offered file name distinct within a test.
        val file = File(app.cacheDir, "shot-${System.nanoTime()}.png").also { ImageIO.write(image, "png", it) }
        UiTestHooks.autoShutter = true
        UiTestHooks.offerPhoto(file)
    }

    /** From the Inventory list: creates the cloud Inventory "Home" with the Home setup and opens it. */
    private fun openCloudInventory() {
        compose.tap("inventories.create")
        compose.type("setups.name", "Home")
        // Picks the home preset and applies it, then chooses cloud storage and saves.
        compose.tap("setups.preset.home"); compose.tap("setups.use")
        compose.tap("setups.storage.cloud"); compose.tap("inventories.save")
        compose.tapText("Open Inventory")
    }

    private fun openPresets() {
        compose.await("settings.content")
        // The presets entry may be off-screen, so the settings list is scrolled to it first.
        compose.onNodeWithTag("settings.content").performScrollToNode(hasTestTag("settings.presets"))
        compose.tap("settings.presets")
    }

    /** Whether the Person's cloud Inventory on the backend holds an Item [name] that passes [check]. */
    private fun backendHolds(person: String, name: String, check: (SnapshotItem) -> Boolean = { true }) =
        Services.replicas.inventories(person).any { (id, _) -> Services.replicas.host.inventorySnapshot(person, id).items.values.any { it.name == name && check(it) } }

    @Test fun anItemWithAPhotoSyncsToTheBackendAndShowsOnASecondFreshDevice() {
        newProcess()
        val person = signIn()
        val first = launch()
        openCloudInventory()
        // Adds the Item Lamp of kind Box.
        compose.addItem("Lamp", "Box")
        compose.tapTagged("node.card.", "Lamp")
        compose.tap("nodeDetail.menu"); compose.tap("nodeDetail.menu.photo")
        offerPhoto()
        compose.tap("portrait.source.camera")
        // The shot waits in the crop until it is added.
        compose.tapText("Add this photo")
        compose.awaitShown(tagged("nodeDetail.photo."))
        first.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // No Sync now: the change starts a sync by itself.
        compose.until("synced") { backendHolds(person, "Lamp") { it.photos.isNotEmpty() } }
        // Closed before the data is wiped so the first activity's work stops.
        first.close()

        freshDevice()
        lateinit var second: MainActivity
        // Keeps the activity so its shadow can show when the login page was started.
        launch().onActivity { second = it }
        compose.await("first.google")
        compose.onNodeWithTag("first.google").performScrollTo().performClick()
        // Waits until the sign-in has started the browser activity before the provider plays the
        // login.
        compose.until("at the login page") { shadowOf(second).peekNextStartedActivity() != null }
        Services.provider.login(second, subject)
        // After signing in on the fresh device, Lamp shows without any further step and is opened.
        compose.tapTagged("node.card.", "Lamp")
        compose.awaitShown(tagged("nodeDetail.photo."))
        // The photo shown there is the one the first device uploaded.
        val inventory = Services.replicas.inventories(person).single().first
        val tag = compose.onAllNodes(tagged("nodeDetail.photo.")).fetchSemanticsNodes().single().config[SemanticsProperties.TestTag]
        // The photo id is the part of the test tag after its last dot; second holds the bytes
        // stored on this device.
        val bytes = local().store.photo(person, inventory, tag.substringAfterLast('.')).second
        // The object store keys content by the hex of its hash, so matching bytes under that key
        // show it is the same upload.
        assertArrayEquals(bytes, Services.objects.get(ObjectStore.hex(ObjectStore.sha(bytes))))
    }

    @Test fun aLocalInventoryConnectsToTheCloud() {
        newProcess()
        val client = CloudClient()
        val person = signIn(client)
        val home = client.localInventory()
        launch()
        // The connect button's tag carries the Inventory id.
        compose.tap("inventories.connect.$home")
        compose.tap("connection.confirm")
        // Connected, it opens in Browse, and the backend holds it.
        compose.await("browse.title")
        // The backend lists the Inventory under the same id and name it had locally.
        assertEquals(listOf(home to "Home"), Services.replicas.inventories(person))
        assertEquals(InventoryStorage.Cloud, local().all(person).single().storage)
    }

    @Test fun aLocalInventoryConnectsWhileSignedOut() {
        newProcess()
        val scenario = launch()
        // The Inventory is made signed out, so it starts as local.
        compose.openInventory("Pantry shelf")
        compose.addItem("Jar", "Box")
        compose.tap("browse.title")
        val home = local().all().single().id
        compose.tap("inventories.connect.$home")
        // Choosing Google from the connection dialog starts a sign-in in the browser.
        compose.tap("connection.google")
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        compose.until("at the login page") { shadowOf(activity).peekNextStartedActivity() != null }
        Services.provider.login(activity, subject)
        compose.tap("connection.confirm")
        // Connected, it opens in Browse, the backend holds it and the list shows it in the cloud.
        compose.await("browse.title")
        // The test never signed in directly, so the Person is read from the Inventory's owner in
        // the store.
        val person = local().store.inventoryPerson(home)
        assertEquals(listOf(home to "Pantry shelf"), Services.replicas.inventories(person))
        compose.tap("browse.title")
        compose.awaitShown(hasText("In the cloud", substring = true))
    }

    @Test fun aCloudInventoryIsCopiedToTheDevice() {
        newProcess()
        val person = signIn()
        // The cloud Inventory gets a Lamp item before the UI starts, so the copy has something to
        // carry.
        val home = local().store.cloudInventory(person).also { local().store.newItem(person, it, "Lamp") }
        launch()
        compose.tap("inventories.clone.$home")
        compose.tap("inventories.clone.confirm")
        compose.awaitShown(hasText("Lamp"))
        // The copy is the Person's only Inventory whose id differs from the original.
        val copy = local().all(person).single { it.id != home }
        assertEquals("Home" to InventoryStorage.Local, copy.name to copy.storage)
        assertEquals(listOf("Lamp"), local().snapshot(copy.id).items.values.map { it.name })
    }

    @Test fun aWithdrawnItemIsReplacedAndTheReplacementSynchronized() {
        newProcess()
        val client = CloudClient()
        val person = signIn(client)
        val store = local().store
        val home = store.cloudInventory(person)
        val shelf = store.newItem(person, home, "Shelf").id
        runBlocking {
            // A plain OkHttpClient talking to the same API origin as the app.
            val transport = R2ReplicaTransport(Services.API_ORIGIN, OkHttpClient())
            // Syncs first so the backend holds the Shelf before another device deletes it.
            CloudSynchronizer(store, client.identity.session, transport).synchronize()
            // Another device of the Person deletes the Shelf: this device's Add Item no longer takes effect.
            val authorization = PersonAuthorization(person, checkNotNull(client.identity.session.tokenFor(CloudUse.ForegroundAction, person)))
            // A second Store file acts as another device; use closes it after its sync.
            Store(app, "other.sqlite").use { other ->
                other.prepareReplica(person, home, transport.snapshot(authorization, ReplicaInventoryId(home)))
                other.installReplica(person, home)
                // Reviews and saves the Shelf deletion, which the following sync sends to the
                // backend.
                other.saveDeleteReview(person, home, other.reviewDelete(person, home, shelf))
                CloudSynchronizer(other, client.identity.session, transport).synchronize()
            }
        }
        launch()
        compose.tapText("Open Inventory")
        compose.tapText("Settings")
        compose.tap("settings.syncActivity")
        // This sync meets the withdrawn Shelf and raises the notice.
        compose.tapText("Sync now")
        // The notice's buttons are below the window's edge: a tap there lands on nothing.
        compose.awaitShown(hasText("Cancel syncing"))
        compose.onNodeWithText("Cancel syncing").performScrollTo().performClick()
        compose.tapText("Withdraw change")
        // Replacing rebuilds the withdrawn Item, and Save keeps it for the next sync.
        compose.tapText("Replace")
        compose.tapText("Save")
        compose.tapText("Sync now")
        // Polls until the backend holds a Shelf again.
        compose.until("synced") { backendHolds(person, "Shelf") }
    }

    @Test fun aPresetMadeOnOneDeviceReachesTheOther() {
        newProcess()
        val client = CloudClient()
        signIn(client)
        // Creates the local Inventory Home, which the new preset is made from.
        client.localInventory()
        val first = launch()
        compose.tapText("Open Inventory")
        compose.tapText("Settings")
        openPresets()
        compose.tapText("New preset from Home")
        compose.tap("preset.save")
        compose.tapText("Synchronize")
        // Waits for the sync status line to report zero pending changes before leaving the device.
        compose.awaitShown(hasText("Sync: ", substring = true) and hasText("0 pending", substring = true))
        first.close()

        freshDevice()
        // Signs in on the fresh device as the same Person.
        signIn()
        launch()
        compose.tap("inventories.settings")
        openPresets()
        // Presets do not show on the fresh device before a sync.
        compose.awaitShown(hasText("No presets yet."))
        compose.tapText("Synchronize")
        compose.awaitShown(hasText("Home"))
    }

    @Test fun quickAddSuggestsAndSavesAnItemFromAPhoto() {
        newProcess()
        // Adds the Person to the AI service's entitled set so quick add may ask for a suggestion.
        val person = signIn().also { AiService.entitled += it }
        launch()
        openCloudInventory()
        compose.addItem("Shelf", "Box")
        // Waits until the cloud Inventory has synced before quick add starts.
        compose.until("synced") { backendHolds(person, "Shelf") }
        compose.tap("browse.addRoot"); compose.tap("browse.addMenu.quickAdd")
        offerPhoto()
        compose.tap("quickAdd.capture")
        // The suggestion goes through the AI service, so this wait is given a longer limit of 60.
        compose.awaitShown(hasText("Red item"), 60)
        // Save may be below the suggestion, so it is scrolled into view first.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.awaitShown(hasText("Saved"), 60)
    }
}
