package com.norsarix.app

import android.Manifest
import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.norsarix.app.ai.InventoryAi
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.ItemCreateRequest
import com.norsarix.app.data.model.SetupSelection
import com.norsarix.app.data.repository.DataChangeNotifier
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.data.repository.InventoryCatalog
import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.data.repository.PersonalPresets
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.sync.SyncCoordinator
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.components.CameraPhotoSource
import com.norsarix.app.ui.components.LocalCameraPhotoSource
import com.norsarix.app.ui.components.UiTestHooks
import com.norsarix.app.util.PreferencesManager
import com.norsarix.app.util.ServiceEndpoints
import com.norsarix.storage.Store
import com.norsarix.storage.resumeCloudPerson
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.security.Security
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.Services
import stubs.auth0Configuration
import stubs.backend.AiService
import stubs.cloudPerson
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The app's services joined as Hilt joins them, for a Person signed in on this device whose cloud
 * Inventory "Home" (Setup "home") holds a Box "Shelf", through the stand-ins (stubs.Services).
 * [close] puts the endpoints setting and the photo queue back.
 */
class CloudApp(activity: Activity, subject: String, entitled: Boolean = true) : AutoCloseable {
    init {
        Services.start(activity)
        Security.addProvider(AndroidKeyStoreProvider())
        ServiceEndpoints.configured = ServiceEndpoints(Services.API_ORIGIN, "http://127.0.0.1:8001", auth0Configuration)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    }
    private val signedIn = runBlocking { cloudPerson(activity, subject) }
    val person = signedIn.first
    val telemetry = ClientTelemetry(activity)
    val identity = CloudIdentity(activity, telemetry)
    val changes = DataChangeNotifier()
    val local = LocalInventories(activity, changes)
    val catalog = InventoryCatalog(PreferencesManager(activity, ServiceEndpoints.builtIn) { local.store }, changes, local, PersonalPresets(local, changes, identity), identity)
    val repository = InventorRepository(changes, catalog, InventoryAi(local, identity, telemetry))
    val coordinator = SyncCoordinator(local, identity, changes, telemetry)
    val inventory: String
    val shelf: String

    init {
        if (entitled) AiService.entitled += person
        val made = runBlocking {
            val attachment = Store.id()
            identity.session.attach(person, signedIn.second, attachment)
            local.store.resumeCloudPerson(person, attachment)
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

    /** A camera whose shutter takes the next photo queued in UiTestHooks. */
    val camera = object : CameraPhotoSource {
        override fun capture(onSaved: (File) -> Unit, onError: () -> Unit) = UiTestHooks.consumePendingPhoto()?.let(onSaved) ?: onError()
    }

    /** Shows [content] with [camera] as the device's camera. */
    fun show(compose: ComposeContentTestRule, content: @Composable () -> Unit) =
        compose.setContent { CompositionLocalProvider(LocalCameraPhotoSource provides camera, content = content) }

    /** A photo of a [subject] square on white, queued for the camera. */
    fun offerPhoto(directory: File, subject: Color = Color.RED) = UiTestHooks.offerPhoto(File(directory, "shot-${Store.id()}.png").apply {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 64, 64); color = subject; fillRect(16, 16, 32, 32); dispose() }
        ImageIO.write(image, "png", this)
    })

    override fun close() {
        ServiceEndpoints.configured = null
        UiTestHooks.reset()
    }
}

/** Waits in real time, as [awaitShown] does, until [condition] holds. */
internal fun ComposeTestRule.awaitThat(condition: () -> Boolean) {
    repeat(600) { waitForIdle(); if (condition()) return; Thread.sleep(50) }
    throw AssertionError("Not so within 30 s; showing ${texts()}")
}

internal fun ComposeTestRule.shows(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
