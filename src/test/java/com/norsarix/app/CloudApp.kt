package com.norsarix.app

import android.Manifest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norsarix.app.ai.InventoryAi
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.ItemCreateRequest
import com.norsarix.app.data.model.SetupSelection
import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.data.repository.InventoryCatalog
import com.norsarix.app.data.repository.PersonalPresets
import com.norsarix.app.sync.SyncCoordinator
import com.norsarix.app.ui.tap
import com.norsarix.app.util.PreferencesManager
import com.norsarix.app.util.ServiceEndpoints
import java.awt.Color
import java.awt.image.BufferedImage
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.Services
import stubs.auth0Configuration
import stubs.backend.AiService
import stubs.camera.takePicture

/**
 * MainActivity on a new process of the Client, for a Person signed in on this device whose cloud
 * Inventory "Home" (Setup "home") holds a Box "Shelf", through the stand-ins (stubs.Services). The
 * Inventory is made with the app's services joined as Hilt joins them, on the Client's store; a test
 * may add to it before [open] launches MainActivity; [takePhoto] plays the device's camera app (stubs.camera).
 * [close] closes MainActivity and puts the endpoints setting back.
 */
class CloudApp(private val compose: ComposeTestRule, subject: String, entitled: Boolean = true) : AutoCloseable {
    private val client: CloudClient

    init {
        val app = ApplicationProvider.getApplicationContext<InventorApp>()
        Services.start(app)
        configure()
        app.newClientProcess()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A new process starts without FileProvider's roots (a static cache; each test's data directory is another).
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        client = CloudClient()
    }
    val person = runBlocking { client.signIn(subject) }.also { configure() }
    private val telemetry = client.telemetry
    val identity = client.identity
    private val changes = DataChangeNotifier()
    val local = client.local
    private val catalog = InventoryCatalog(PreferencesManager(client.app, ServiceEndpoints.builtIn) { local.store }, changes, local, PersonalPresets(local, changes, identity), identity)
    val repository = InventorRepository(changes, catalog, InventoryAi(local, identity, telemetry))
    val coordinator = SyncCoordinator(local, identity, changes, telemetry)
    val inventory: String
    val shelf: String
    private var scenario: ActivityScenario<MainActivity>? = null

    init {
        if (entitled) AiService.entitled += person
        val made = runBlocking {
            catalog.refresh()
            check(catalog.save("Home", null, SetupSelection("home", 1), InventoryStorage.Cloud))
            val id = catalog.state.value.inventories.single().id
            check(catalog.select(id))
            val selected = repository.forSelectedInventory()
            val box = selected.createItem(ItemCreateRequest(typeId = selected.getTypes().single { it.label == "Box" }.id, name = "Shelf"))
            coordinator.synchronize()
            id to box.id
        }
        inventory = made.first
        shelf = made.second
    }

    private fun configure() {
        ServiceEndpoints.configured = ServiceEndpoints(Services.API_ORIGIN, "http://127.0.0.1:8001", auth0Configuration)
    }

    /** Launches MainActivity, which opens the Inventory on Browse. */
    fun open() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.awaitShown(hasTestTag("browse.title"))
    }

    /** Takes a photo with the app's camera: its shutter, and the camera app's photo of a [subject] square on white. */
    fun takePhoto(subject: Color = Color.RED) {
        compose.tap("camera.shutter")
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 64, 64); color = subject; fillRect(16, 16, 32, 32); dispose() }
        scenario!!.onActivity { check(takePicture(it, image)) { "The camera was not asked for a photo" } }
    }

    override fun close() {
        scenario?.close()
        ServiceEndpoints.configured = null
    }
}

/** Waits in real time, as [awaitShown] does, until [condition] holds. */
internal fun ComposeTestRule.awaitThat(condition: () -> Boolean) {
    repeat(600) { waitForIdle(); if (condition()) return; Thread.sleep(50) }
    throw AssertionError("Not so within 30 s; showing ${texts()}")
}

internal fun ComposeTestRule.shows(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
