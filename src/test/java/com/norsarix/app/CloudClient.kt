package com.norsarix.app

import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.norsarix.app.data.repository.LocalPhotoProvider
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.util.ServiceEndpoints
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.NewInventoryDocument
import com.norsarix.storage.Store
import com.norsarix.storage.createWithReceipt
import com.norsarix.storage.resumeCloudPerson
import com.norsarix.sync.setup
import dagger.hilt.android.EntryPointAccessors
import java.security.Security
import org.robolectric.Robolectric
import stubs.Services
import stubs.auth0Configuration
import stubs.cloudPerson
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The app as Robolectric starts it from the manifest, with its Hilt store, and a cloud identity built
 * as Hilt builds it while ServiceEndpoints point at the stand-ins (stubs.Services).
 */
internal class CloudClient {
    val app = ApplicationProvider.getApplicationContext<InventorApp>()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val local = EntryPointAccessors.fromApplication(app, LocalPhotoProvider.Access::class.java).inventories()
    val telemetry = app.telemetry.get()
    val identity: CloudIdentity

    init {
        Services.start(app)
        Security.addProvider(AndroidKeyStoreProvider())
        ServiceEndpoints.configured = ServiceEndpoints(Services.API_ORIGIN, "http://127.0.0.1:8001", auth0Configuration)
        identity = try { CloudIdentity(app, telemetry) } finally { ServiceEndpoints.configured = null }
    }

    /** A new local Inventory "Home" of the Client's local Person; returns its id. */
    fun localInventory(): String = Store.id().also {
        local.store.createWithReceipt(local.person, InventoryStorageMode.Local, NewInventoryDocument(it, "Home", setup, Store.id(), "me", null), "creation:$it", "{}")
    }

    /** Signs a new cloud Person in on this Client, as a finished first sign-in leaves it; returns its id. */
    suspend fun signIn(subject: String = "google-oauth2|7"): String {
        val (person, tokens) = cloudPerson(activity, subject)
        val attempt = Store.id()
        local.store.resumeCloudPerson(person, attempt)
        identity.session.attach(person, tokens, attempt)
        return person
    }
}
