/*
 * Coordinates cleanup of the Client's local state when a cloud Person is deleted or signs out, and
 * reports when that cleanup is still needed. The review and sign-out calls record a sign-out plan
 * in the local store. recover() later carries out every pending erasure and sign-out plan,
 * clearing session, sign-in, preferences and cached photos. One mutex serializes all public entry
 * points. The changes flow tells observers when cleanup state may have moved.
 */
package com.norsarix.app.identity

import android.content.Context
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.portrait.InventoryPhotoInputs
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.storage.CloudExitInventory
import com.norsarix.storage.CloudExitReview
import com.norsarix.storage.ClientSignOut
import com.norsarix.storage.acknowledgeClientErasure
import com.norsarix.storage.beginClientSignOut
import com.norsarix.storage.cloudExitReview
import com.norsarix.storage.completeClientErasure
import com.norsarix.storage.completeClientSignOut
import com.norsarix.storage.denyCloudPerson
import com.norsarix.storage.pendingClientErasures
import com.norsarix.storage.pendingClientSignOuts
import com.norsarix.storage.requiresOnboardingAfterErasure
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Owns Person deletion cleanup and cloud sign-out for the Client. */
@Singleton
class ClientLifecycle(
    private val local: LocalInventories,
    private val preferences: PreferencesManager,
    private val session: CloudSession,
    private val signIn: ProvisionalSignIn,
    private val cacheDir: File,
) {
    /**
     * Guards every public operation, so a review, a sign-out, a recovery and an onboarding
     * acknowledgement never interleave on the store.
     */
    private val mutex = Mutex()
    /**
     * With replay of one, a collector that subscribes after a sign-out attempt still receives that
     * signal.
     */
    private val signOutChanges = MutableSharedFlow<Unit>(replay = 1)
    /**
     * Emits Unit whenever deletion or sign-out state may have changed, so observers can call
     * requiresCleanup() again. A session state of PersonDeleted is reduced to Unit like the other
     * sources.
     */
    val changes: Flow<Unit> = merge(
        local.personDeletionChanges,
        signIn.personDeletionChanges,
        signOutChanges,
        session.authorizationState
            .filter { it == AuthorizationState.PersonDeleted }
            .map {},
    )

    /**
     * Takes the session and pending sign-in from CloudIdentity and uses the application cache
     * directory as the photo cache root.
     */
    @Inject constructor(
        local: LocalInventories,
        preferences: PreferencesManager,
        identity: CloudIdentity,
        @ApplicationContext context: Context,
    ) : this(local, preferences, identity.session, identity.pendingSignIn, context.cacheDir)

    /**
     * Is true if any source still records unfinished work: a pending erasure plan, a pending
     * sign-out plan, a provisional sign-in awaiting deletion, or a session already marked
     * PersonDeleted.
     */
    suspend fun requiresCleanup(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            local.store.pendingClientErasures().isNotEmpty() ||
                local.store.pendingClientSignOuts().isNotEmpty() ||
                signIn.pendingDeletion() != null ||
                session.state() == AuthorizationState.PersonDeleted
        }
    }

    /** Reviews a manual cloud sign-out before Authorization or local cache is touched. */
    suspend fun reviewSignOut(person: String): CloudExitReview =
        withContext(Dispatchers.IO) { mutex.withLock { signOutReview(person) } }

    /**
     * Requires the caller to hold the mutex. Each check throws IllegalStateException, before any
     * data is read, if the person is not the current session Person or is already deleted.
     */
    private suspend fun signOutReview(person: String): CloudExitReview {
        check(session.personId() == person) { "This sign-out belongs to another Person." }
        check(session.state(person) != AuthorizationState.PersonDeleted) {
            "Finish Person deletion cleanup first."
        }
        val review = local.store.cloudExitReview(person)
        // A saved creation request counts only if it targets this person's Cloud storage. Its id
        // loses hyphens, so "ab-cd" becomes "abcd", and it is listed as the review's third field
        // with the value false.
        val pending = preferences.getPendingCreation(local.source)
            ?.takeIf { it.location.personId == person && it.location.storage == InventoryStorage.Cloud }
            ?.let {
                CloudExitInventory(
                    it.request.requestId.replace("-", ""),
                    it.request.name,
                    false,
                )
            }
        // distinctBy keeps the first entry per id, so a stored inventory wins over a pending one
        // with the same id.
        val occupied = review.inventories + listOfNotNull(pending)
        return review.copy(
            inventories = occupied.distinctBy(CloudExitInventory::id),
            // A Cloud Inventory still waiting to be created counts as unsynchronized work.
            hasUnsynchronizedWork = review.hasUnsynchronizedWork || pending != null,
        )
    }

    /** Discards or preserves cloud work according to the reviewed, explicit user choice. */
    internal suspend fun signOut(
        person: String,
        discardUnsynchronizedWork: Boolean = false,
    ): ClientSignOut = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                val review = signOutReview(person)
                // Without explicit consent to discard, any unsynchronized work, including a
                // pending Cloud creation, aborts the sign-out before a plan is recorded.
                check(discardUnsynchronizedWork || !review.hasUnsynchronizedWork) {
                    "This Client has unsynchronized cloud work. Confirm losing it before signing out."
                }
                local.store.beginClientSignOut(person, discardUnsynchronizedWork)
            } finally {
                // Runs even when a check throws, so observers re-read state after both failed and
                // successful attempts.
                signOutChanges.tryEmit(Unit)
            }
        }
    }

    suspend fun recover(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Deny deleted Persons before resuming any pending local cleanup.
            signIn.pendingDeletion()?.let { local.store.denyCloudPerson(it) }
            session.personId()
                ?.takeIf { session.state(it) == AuthorizationState.PersonDeleted }
                ?.let { local.store.denyCloudPerson(it) }
            // Every erasure plan's Person is marked deleted and denied before any data is erased.
            // A later failure therefore leaves no deleted Person usable.
            local.store.pendingClientErasures().forEach { plan ->
                session.personDeleted(plan.personId)
                local.store.denyCloudPerson(plan.personId)
            }
            // Each plan is completed only after its sign-in data, preferences, cache and session
            // are cleared. If any step throws, the plan stays pending and a later recover()
            // retries it.
            local.store.pendingClientErasures().forEach { plan ->
                signIn.discardDeletedPerson(plan.personId) { connection ->
                    preferences.eraseCloudPerson(local.source, plan, connection)
                }
                eraseCachedInventories(plan.inventoryIds)
                session.clearDeletedPerson(plan.personId)
                local.store.completeClientErasure(plan)
            }
            local.store.pendingClientSignOuts().forEach { plan ->
                session.clearForSignOut(plan.personId)
                signIn.discardForSignOut(plan.personId) { connection ->
                    preferences.signOutCloudPerson(local.source, plan, connection)
                }
                eraseCachedInventories(plan.inventoryIds)
                local.store.completeClientSignOut(plan)
            }
            local.store.requiresOnboardingAfterErasure()
        }
    }

    private fun eraseCachedInventories(inventories: List<String>) {
        InventoryPhotoInputs.erase(cacheDir, inventories)
        // Inventory ids must be plain hex so they cannot escape the batch-shots directory.
        inventories.forEach { inventoryId ->
            require(inventoryId.matches(Regex("[0-9a-f]{32}")))
            val directory = java.io.File(cacheDir, "batch-shots/$inventoryId")
            if (directory.exists()) {
                // deleteRecursively can leave files behind and return false. The check turns that
                // into an exception, so the caller's plan is not marked complete.
                check(directory.deleteRecursively()) {
                    "Couldn't erase cached Inventory Photos. Retry cleanup."
                }
            }
        }
    }

    /**
     * Runs under the same mutex, so it cannot race a recover() that is still completing erasures.
     */
    suspend fun continueFromOnboarding(): Unit =
        withContext(Dispatchers.IO) { mutex.withLock { local.store.acknowledgeClientErasure() } }
}
