/*
 * Drives a client that holds only local Inventories through its first cloud sign-in. An attempt is
 * previewed, captured as a pending record in preferences, and re-established against what that
 * record expects. Every cloud Inventory of the chosen Person is then downloaded and installed, and
 * only after that is the destination attached to the session. The record is rewritten at each
 * milestone, so a repeated complete call with the same attempt id resumes where the last one
 * stopped, while cancel and reviewInventory consult it to refuse contradicting work.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.model.PendingFirstSignIn
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.IdentityConflict
import com.norsarix.identity.IdentityDiscovery
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.PersonIdentity
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.InventoryStorageMode
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaProgress
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.denyCloudPerson
import com.norsarix.storage.installReplica
import com.norsarix.storage.pendingCloudCreation
import com.norsarix.storage.pendingSyncProgress
import com.norsarix.storage.prepareReplica
import com.norsarix.storage.resumeCloudPerson
import com.norsarix.storage.stageReplicaBlob
import com.norsarix.sync.ReplicaTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FirstSignIn(
    private val local: LocalInventories,
    private val catalog: InventoryCatalog,
    private val preferences: PreferencesManager,
    private val signIn: ProvisionalSignIn,
    private val session: CloudSession,
    private val transport: ReplicaTransport,
) {
    /**
     * Held by cancel, reviewInventory and complete, which all run on the IO dispatcher, so their
     * reads and rewrites of the pending record never interleave.
     */
    private val mutex = Mutex()

    suspend fun cancel(attemptId: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Only 32 lowercase hex digits pass; an id containing "A" or only 31 digits fails with
            // IllegalArgumentException.
            require(Regex("[0-9a-f]{32}").matches(attemptId))
            check(
                preferences.getPendingOnboarding(local.source) == null &&
                    preferences.getConnectionReview(local.source) == null,
            ) { "Return to the Inventory connection review." }
            val pending = preferences.getFirstSignIn(local.source)
            // Once a record has destinationReady set, or belongs to another attempt, cancelling is
            // refused and the caller must resume instead.
            check(pending == null || (pending.attemptId == attemptId && !pending.destinationReady)) {
                "Resume the original sign-in."
            }
            check(session.state() == AuthorizationState.LocalOnly) { "This sign-in has already completed." }
            if (signIn.state() != null) {
                // When a provisional sign-in exists, the stored record is cleared only through the
                // callback handed to its cancel, never separately.
                signIn.cancel(attemptId) { if (pending != null) preferences.cancelFirstSignIn(pending) }
            } else if (pending != null) {
                preferences.cancelFirstSignIn(pending)
            }
        }
    }

    /**
     * Records that the user is reviewing a local Inventory of the local Person during this
     * attempt, first revalidating any captured sign-in so the review cannot start for a different
     * Person.
     */
    suspend fun reviewInventory(attemptId: String, inventoryId: String): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            check(session.state() == AuthorizationState.LocalOnly)
            check(local.personFor(inventoryId) == local.person)
            check(local.store.storageMode(local.person, inventoryId) == InventoryStorageMode.Local)
            val pending = preferences.getFirstSignIn(local.source)
            check(signIn.state()?.id == attemptId)
            if (pending != null) {
                check(pending.attemptId == attemptId && pending.localPersonId == local.person)
                requireAvailablePerson(pending.personId)
                val expected = IdentityDiscovery(
                    pending.existingPersonId?.let { PersonIdentity(it, "") },
                    false,
                    pending.expectedIdentity,
                )
                // Re-establishing with the captured expectations must yield the same Person id the
                // record names, or the review is refused.
                val signedIn = signIn.establish(
                    attemptId = attemptId,
                    localPersonId = pending.localPersonId,
                    acknowledgeSeparate = pending.acknowledgeSeparate,
                    expected = expected,
                )
                check(signedIn.id == pending.personId)
            }
            // While this review is remembered, cancel refuses to run and requireEmptyClient throws
            // LocalInventoryReviewRequired.
            preferences.rememberConnectionReview(local.source, inventoryId, attemptId)
        }
    }

    suspend fun complete(attemptId: String, acknowledgeSeparate: Boolean = false): Unit =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                require(Regex("[0-9a-f]{32}").matches(attemptId))
                // An explicit acknowledgeSeparate skips the lookup; otherwise the provisional
                // sign-in counts only if it is this attempt and its separate choice was confirmed.
                val pending = if (acknowledgeSeparate) null else signIn.state()?.takeIf {
                    it.id == attemptId && it.separateConfirmed
                }
                // For example, acknowledgeSeparate false with a matching confirmed provisional
                // state still gives acknowledged true.
                val acknowledged = acknowledgeSeparate || pending != null
                var stored = preferences.getFirstSignIn(local.source)
                if (stored == null) {
                    // Nothing is recorded yet: a Person already attached to this attempt
                    // only needs the catalog refreshed.
                    val activePerson = session.personId()
                    // With no record but the session's Person already attached to this attempt,
                    // the earlier completion is treated as done.
                    if (activePerson != null && session.hasAttachment(activePerson, attemptId)) {
                        requireAvailablePerson(activePerson)
                        catalog.refresh()
                        return@withLock
                    }
                    check(session.state() == AuthorizationState.LocalOnly) {
                        "Use the current Person's sign-in settings."
                    }
                    // A new capture is only allowed when no local Inventory, pending creation,
                    // onboarding or connection review remains.
                    requireEmptyClient()
                    val preview = checkNotNull(signIn.preview(attemptId).preview)
                    // A link candidate needs acknowledgement, and an acknowledged preview must
                    // name either an existing Person or an identity.
                    if (preview.linkCandidate && !acknowledged) throw IdentityConflict()
                    if (
                        acknowledged && preview.person == null && preview.identity == null
                    ) throw ProviderUnavailable()
                    // An existing Person found by the preview is resumed in both the store and the
                    // preferences before being captured.
                    preview.person?.let { person ->
                        local.store.resumeCloudPerson(person.id, attemptId)
                        preferences.resumeCloudPerson(local.source, person.id)
                    }
                    val linkedPerson = preview.person?.id
                    // If the preview finds existing Person "p1", personId and existingPersonId are
                    // both "p1"; with no Person, personId is the local Person and existingPersonId
                    // is null.
                    stored = PendingFirstSignIn(
                        source = local.source,
                        attemptId = attemptId,
                        localPersonId = local.person,
                        personId = linkedPerson ?: local.person,
                        existingPersonId = linkedPerson,
                        acknowledgeSeparate = acknowledged,
                        expectedIdentity = preview.identity,
                    )
                    // Each update passes the record it replaces as the first argument, null here
                    // because none was stored.
                    preferences.rememberFirstSignIn(null, stored)
                }
                check(stored.attemptId == attemptId && stored.localPersonId == local.person) {
                    "Resume the original sign-in."
                }
                // An acknowledgement cannot be added after capture: a record taken without one
                // must be resumed without one.
                check(!acknowledged || stored.acknowledgeSeparate) {
                    "Resume the captured identity choice."
                }
                val person = stored.personId
                requireAvailablePerson(person)
                // The message lambda throws, so a failure surfaces as SignInRequired rather than
                // IllegalStateException.
                check(
                    session.state() == AuthorizationState.LocalOnly ||
                        session.hasAttachment(person, attemptId),
                ) { throw SignInRequired() }
                try {
                    // After the destination is marked ready, local Inventories are no longer
                    // re-checked here.
                    if (!stored.destinationReady) requireEmptyClient()
                    val expected = IdentityDiscovery(
                        stored.existingPersonId?.let { PersonIdentity(it, "") },
                        false,
                        stored.expectedIdentity,
                    )
                    val signedIn = signIn.establish(
                        attemptId = attemptId,
                        localPersonId = stored.localPersonId,
                        acknowledgeSeparate = stored.acknowledgeSeparate,
                        expected = expected,
                    )
                    check(signedIn.id == person)
                    local.store.resumeCloudPerson(person, attemptId)
                    preferences.resumeCloudPerson(local.source, person)

                    val token = signIn.accessToken(attemptId)
                    val authorization = PersonAuthorization(person, token)
                    // The Inventory list is fetched once and persisted, so a resumed call installs
                    // the same set even if the cloud list has changed.
                    if (stored.inventories == null) {
                        val inventories = transport.inventories(authorization).map { it.value }
                        val remembered = stored.copy(inventories = inventories)
                        preferences.rememberFirstSignIn(stored, remembered)
                        stored = remembered
                    }
                    val installed = local.store.cloudInventories(person).toSet()
                    // Only Inventories missing from the store are downloaded, so a resume skips
                    // those installed by an earlier call.
                    for (id in checkNotNull(stored.inventories)) {
                        if (id !in installed) {
                            val inventory = ReplicaInventoryId(id)
                            val snapshot = transport.snapshot(authorization, inventory)
                            // Preparing a replica reports the blobs it still lacks; each one is
                            // downloaded and staged before installation.
                            local.store.prepareReplica(person, id, snapshot).missingBlobs
                                .forEach { hash ->
                                    local.store.stageReplicaBlob(
                                        person,
                                        id,
                                        hash.value,
                                        transport.downloadBlob(authorization, inventory, hash),
                                    )
                                }
                            // Any progress other than Ready stops the whole completion, leaving
                            // the record resumable.
                            check(local.store.installReplica(person, id) == ReplicaProgress.Ready) {
                                "This Inventory needs an update or more history before it can open."
                            }
                        }
                        // This runs for every listed Inventory, including ones installed earlier,
                        // so none may still be syncing or awaiting cloud creation.
                        check(
                            local.store.pendingSyncProgress(person, id) == null &&
                                !local.store.pendingCloudCreation(person, id),
                        ) { "This Inventory is still being recovered." }
                    }
                    // From here on, cancel refuses this attempt and a resume skips the
                    // empty-client check at the start of the try block.
                    val ready = stored.copy(destinationReady = true)
                    preferences.rememberFirstSignIn(stored, ready)
                    stored = ready
                    // Check the Person again before attaching the destination.
                    requireAvailablePerson(person)
                    // If the attachment is not already in place, the client must still be empty
                    // before attaching.
                    if (!session.hasAttachment(person, attemptId)) requireEmptyClient()
                    // Attaching happens only while the provisional sign-in is still this attempt;
                    // the following check covers the case where it is not.
                    if (signIn.state()?.id == attemptId) signIn.attach(attemptId, session)
                    check(session.hasAttachment(person, attemptId)) {
                        "Recover the original sign-in before opening Inventories."
                    }
                    catalog.finishFirstSignIn(stored)
                } catch (thrown: PersonDeleted) {
                    // A deletion seen at any step is recorded as a denial for this Person, and the
                    // session is told only if it is signed in as that Person.
                    local.store.denyCloudPerson(person)
                    session.personId()?.takeIf { it == person }
                        ?.let { session.personDeleted(it) }
                    throw thrown
                }
            }
        }

    /**
     * Each check's message lambda throws, so any leftover local state surfaces as
     * LocalInventoryReviewRequired.
     */
    private suspend fun requireEmptyClient() {
        check(
            local.all().none { it.storage == InventoryStorage.Local },
        ) { throw LocalInventoryReviewRequired() }
        check(
            preferences.getPendingCreation(local.source) == null,
        ) { throw LocalInventoryReviewRequired() }
        check(
            preferences.getPendingOnboarding(local.source) == null,
        ) { throw LocalInventoryReviewRequired() }
        check(
            preferences.getConnectionReview(local.source) == null,
        ) { throw LocalInventoryReviewRequired() }
    }

    // Throws PersonDeleted when the Person is denied in this client's store
    // or the session reports it deleted.
    private suspend fun requireAvailablePerson(person: String) {
        // Already denied here: tell the session if it is still signed in as this Person.
        if (local.store.cloudPersonDenied(person)) {
            // The session is notified only when its current Person is the denied one.
            session.personId()?.takeIf { it == person }?.let { session.personDeleted(it) }
            throw PersonDeleted()
        }
        // The session reports a deleted Person: record the denial if it is the session's Person.
        if (session.state() == AuthorizationState.PersonDeleted) {
            // A session-reported deletion is stored as a denial only for the session's own Person;
            // for any other Person it still throws.
            if (session.personId() == person) local.store.denyCloudPerson(person)
            throw PersonDeleted()
        }
    }

}
