package com.norsarix.app.identity

import com.norsarix.app.CloudClient
import com.norsarix.app.di.AppModule
import com.norsarix.identity.AuthorizationState
import com.norsarix.storage.cloudPersonSignedOut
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
    private val lifecycle = ClientLifecycle(local, AppModule.providePreferencesManager(client.app) { local }, client.identity, client.app)

    @Test fun signOutLeavesTheDeviceLocalOnlyWithItsLocalInventory() = runBlocking<Unit> {
        client.localInventory()
        // Nobody is signed in: the local Person has no cloud sign-out.
        assertThrows(IllegalStateException::class.java) { runBlocking { lifecycle.signOut(local.person) } }

        val person = client.signIn()
        val review = lifecycle.reviewSignOut(person)
        assertEquals(false, review.hasUnsynchronizedWork)
        assertEquals(emptyList<Any>(), review.inventories)
        assertEquals(person, lifecycle.signOut(person).personId)
        assertEquals(true, lifecycle.requiresCleanup())
        lifecycle.recover()

        assertEquals(AuthorizationState.LocalOnly, client.identity.session.state())
        assertEquals(true, local.store.cloudPersonSignedOut(person))
        assertEquals(false, lifecycle.requiresCleanup())
        assertEquals(listOf("Home"), local.all().map { it.name })
    }
}
