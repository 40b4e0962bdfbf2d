/*
 * Builds a filing conflict between two replicas of one cloud inventory and checks how the sync
 * activity screen handles it. A second Store on its own database file stands in for another
 * device. That store files the Shelf inside the Crate, while the app's repository files the Crate
 * inside the Shelf. The test then opens the sync activity, expects the filing-cycle explanation,
 * and withdraws the change. Everything before app.open() runs inside runBlocking, so both stores
 * have synchronized before any UI is shown.
 */
package com.norsarix.app.ui.sync

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.norsarix.app.CloudApp
import com.norsarix.app.data.model.ItemCreateRequest
import com.norsarix.app.awaitShown
import com.norsarix.app.shows
import com.norsarix.app.awaitThat
import com.norsarix.app.ui.tap
import com.norsarix.app.ui.tapText
import com.norsarix.identity.CloudUse
import com.norsarix.identity.PersonAuthorization
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.Store
import com.norsarix.storage.installReplica
import com.norsarix.storage.prepareReplica
import com.norsarix.storage.reviewMove
import com.norsarix.storage.saveMoveReview
import com.norsarix.sync.CloudSynchronizer
import com.norsarix.sync.R2ReplicaTransport
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Services

@RunWith(RobolectricTestRunner::class)
class SyncActivityScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun moveThatWouldFileTwoBoxesInEachOtherIsWithdrawn() = CloudApp(compose, "google-oauth2|505").use { app ->
        runBlocking {
            val repository = app.repository.forSelectedInventory()
            // single fails unless the inventory's setup has exactly one type labelled Box.
            val box = repository.getTypes().single { it.label == "Box" }.id
            val crate = repository.createItem(ItemCreateRequest(typeId = box, name = "Crate")).id
            // This sync publishes the Crate, so the snapshot fetched for the other store below
            // already contains it.
            app.coordinator.synchronize()
            // Another device of the Person files the Shelf in the Crate, while this one adds a Bin and then
            // files the Crate in the Shelf: a later action (by logical time), which cannot take effect.
            val transport = R2ReplicaTransport(Services.API_ORIGIN, OkHttpClient())
            // The other store syncs with a foreground token issued for the same person; the !!
            // fails the test if no token is available.
            val authorization = PersonAuthorization(app.person, app.identity.session.tokenFor(CloudUse.ForegroundAction, app.person)!!)
            Store(ApplicationProvider.getApplicationContext(), "other.sqlite").use { other ->
                other.prepareReplica(app.person, app.inventory, transport.snapshot(authorization, ReplicaInventoryId(app.inventory)))
                other.installReplica(app.person, app.inventory)
                // reviewMove builds the move of the Shelf into the Crate, and saveMoveReview
                // records it as a local action.
                other.saveMoveReview(app.person, app.inventory, other.reviewMove(app.person, app.inventory, listOf(app.shelf), crate))
                // This synchronizer pushes the other store's move before this device sends its
                // own. The use block then closes the other store.
                CloudSynchronizer(other, app.identity.session, transport).synchronize()
            }
            // Adding the Bin gives this device a further action before the conflicting move.
            repository.createItem(ItemCreateRequest(typeId = box, name = "Bin"))
            // Filing the Crate in the Shelf would complete a cycle with the move already
            // synchronized, so this action cannot take effect.
            repository.saveMoveReview(repository.reviewMove(listOf(crate), app.shelf))
            app.coordinator.synchronize()
        }
        app.open()
        compose.tapText("Settings")
        compose.tap("settings.syncActivity")
        // The screen must show the FilingCycle explanation; the text comes from the enum itself,
        // so wording changes do not break the match.
        compose.awaitShown(hasText(SyncFailureReason.FilingCycle.explanation), 60)
        compose.onNodeWithText("Cancel syncing").performClick()
        compose.awaitShown(hasText("Withdraw change?"), 60)
        compose.onNodeWithText("Withdraw change").performClick()
        // awaitThat polls until both hold: the withdrawal confirmation is shown and the
        // filing-cycle explanation is gone.
        compose.awaitThat { compose.shows(hasText("Withdrawn. Review its values to save a new action.")) && !compose.shows(hasText(SyncFailureReason.FilingCycle.explanation)) }
    }
}
