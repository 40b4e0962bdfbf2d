/*
 * Tests ClientLifecycle directly on a CloudClient, without any UI. While nobody is signed in,
 * sign-out is refused. After sign-in it is refused again while cloud work is unsynchronized,
 * unless discarding is asked for. After recovery the session is local-only, no cleanup is pending,
 * the cloud Inventories are gone and the local one is kept.
 */
package com.norsarix.app.identity

import com.norsarix.app.CloudClient
import com.norsarix.app.di.AppModule
import com.norsarix.identity.AuthorizationState
import com.norsarix.storage.cloudInventories
import com.norsarix.sync.cloudInventory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientLifecycleTest {
    private val client = CloudClient()
    private val local = client.local
    /**
     * Builds the lifecycle on the client's own local store, its identity and a preferences manager
     * whose provider returns that same local instance.
     */
    private val lifecycle = ClientLifecycle(local, AppModule.providePreferencesManager(client.app) { local }, client.identity, client.app)

    @Test fun signOutDropsTheCloudWorkOnceConfirmedAndKeepsTheLocalInventory() = runBlocking<Unit> {
        val kept = client.localInventory()
        // Nobody is signed in: the local Person has no cloud sign-out.
        assertThrows(IllegalStateException::class.java) { runBlocking { lifecycle.signOut(local.person) } }

        val person = client.signIn()
        val cloud = local.store.cloudInventory(person)
        val review = lifecycle.reviewSignOut(person)
        // Compares pairs so one assertion covers both the unsynchronized flag and the reviewed
        // Inventory ids.
        assertEquals(true to listOf(cloud), review.hasUnsynchronizedWork to review.inventories.map { it.id })
        assertThrows(IllegalStateException::class.java) { runBlocking { lifecycle.signOut(person) } }
        // Discarding is required here because the new cloud Inventory has unsynchronized work; the
        // result lists the cloud Inventory ids that were dropped.
        assertEquals(listOf(cloud), lifecycle.signOut(person, discardUnsynchronizedWork = true).inventoryIds)
        assertEquals(true, lifecycle.recover())

        assertEquals(AuthorizationState.LocalOnly, client.identity.session.state())
        assertEquals(false, lifecycle.requiresCleanup())
        assertEquals(emptyList<String>(), local.store.cloudInventories(person))
        assertEquals(listOf(kept), local.all().map { it.id })
    }
}
