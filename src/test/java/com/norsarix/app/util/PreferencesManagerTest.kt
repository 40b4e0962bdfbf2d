/*
 * Checks the connection review kept by the preferences manager. An inventory id is stored for a
 * local source and read back, and the stored review shows up as pending work in the client
 * deletion review. Malformed ids are refused and leave the stored value in place.
 */
package com.norsarix.app.util

import androidx.test.core.app.ApplicationProvider
import com.norsarix.app.InventorApp
import com.norsarix.app.data.repository.LocalPhotoProvider
import com.norsarix.app.di.AppModule
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    private val app = ApplicationProvider.getApplicationContext<InventorApp>()
    /**
     * The local inventories come from the Hilt entry point of the running application, so the
     * manager under test shares them with the app.
     */
    private val local = EntryPointAccessors.fromApplication(app, LocalPhotoProvider.Access::class.java).inventories()
    /**
     * The lambda hands the manager the same local inventories object the test uses for
     * local.source.
     */
    private val preferences = AppModule.providePreferencesManager(app) { local }

    @Test fun connectionReviewKeepsAnInventoryIdAndRefusesOtherText() = runBlocking {
        // A 32-character lowercase hex string, built from the same 16 characters twice, is the
        // accepted shape.
        val inventory = "0123456789abcdef".repeat(2)
        preferences.rememberConnectionReview(local.source, inventory)
        assertEquals(inventory, preferences.getConnectionReview(local.source))
        // A stored connection review must appear as exactly one InventoryConnection entry among
        // the work the deletion review lists.
        assertEquals(listOf(PendingClientWork(PendingClientWorkKind.InventoryConnection)), preferences.reviewClientDeletion().entries)

        // Empty text, uppercase hex of the right length, and a short dashed string must each throw
        // IllegalArgumentException.
        for (other in listOf("", "0123456789ABCDEF".repeat(2), "0123-4567")) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { preferences.rememberConnectionReview(local.source, other) } }
        }
        // The refused values did not overwrite the earlier accepted id.
        assertEquals(inventory, preferences.getConnectionReview(local.source))
    }
}
