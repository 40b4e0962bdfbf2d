/*
 * Onboarding a local inventory into a cloud account runs through here. A pending onboarding record
 * is read from preferences, or rebuilt from the provisional sign-in and the local store's discard
 * target and then saved. From that record the code decides whether the attempt can still
 * authenticate, finishes or cancels the provisional sign-in, and schedules or cancels local
 * discards. The existing cloud inventories are downloaded into local replicas. Every public entry
 * point goes through locked, so these steps run one at a time on the IO dispatcher and never
 * interleave with each other's preference writes or sign-in calls.
 */
package com.norsarix.app.data.repository

import com.norsarix.app.data.model.ExistingCloudDestination
import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.PersonAuthorization
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.storage.LocalDiscardTarget
import com.norsarix.storage.ReplicaInventoryId
import com.norsarix.storage.ReplicaProgress
import com.norsarix.storage.cancelLocalDiscard
import com.norsarix.storage.cloudInventories
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.installReplica
import com.norsarix.storage.localDiscardTarget
import com.norsarix.storage.pendingCloudCreation
import com.norsarix.storage.pendingSyncProgress
import com.norsarix.storage.prepareReplica
import com.norsarix.storage.reconfirmLocalDiscard
import com.norsarix.storage.resumeCloudPerson
import com.norsarix.storage.stageReplicaBlob
import com.norsarix.sync.CloudInventoryTransport
import com.norsarix.sync.ConnectionPhase
import com.norsarix.sync.toConnectionPhase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The mutex is the only state this class holds itself; pending records, sign-in state and replicas
 * all live in the injected collaborators.
 */
class InventoryOnboarding(
    internal val local: LocalInventories,
    private val catalog: InventoryCatalog,
    internal val preferences: PreferencesManager,
    internal val signIn: ProvisionalSignIn,
    internal val session: CloudSession,
    internal val transport: CloudInventoryTransport,
) {
    /**
     * A kotlinx Mutex is not reentrant, so code running inside locked must call the internal
     * helpers rather than another public entry point, or it would suspend forever waiting on
     * itself.
     */
    private val mutex = Mutex()

    // Runs onboarding work on the IO dispatcher, one block at a time.
    private suspend fun <T> locked(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }

    /**
     * A saved first sign-in record takes precedence. It must match this attempt and local person,
     * an acknowledged call needs the saved record to have acknowledged too, and its stored flag is
     * returned. Without that record, an acknowledged call returns true. Otherwise the provisional
     * sign-in's separateConfirmed is used, but only when its id equals attemptId; any other case
     * gives false.
     */
    internal suspend fun separateChoice(
        attemptId: String,
        acknowledged: Boolean = false,
    ): Boolean {
        preferences.getFirstSignIn(local.source)?.let {
            check(it.attemptId == attemptId && it.localPersonId == local.person) {
                "Resume the original sign-in."
            }
            check(!acknowledged || it.acknowledgeSeparate) {
                "Resume the captured identity choice."
            }
            return it.acknowledgeSeparate
        }
        if (acknowledged) return true
        return signIn.state()?.takeIf { it.id == attemptId }?.separateConfirmed ?: false
    }

    /**
     * Builds the inverse of the mapping in pending(): emptyOnly is true only for SignInOnly. It
     * throws for ConnectLocal or when existingCloud is null, so callers must rule those out first.
     */
    internal fun PendingInventoryOnboarding.discardTarget(): LocalDiscardTarget {
        check(choice != OnboardingChoice.ConnectLocal)
        val cloud = checkNotNull(existingCloud)
        return LocalDiscardTarget(
            attemptId,
            localPersonId,
            inventoryId,
            cloud.personId,
            cloud.inventories,
            choice == OnboardingChoice.SignInOnly,
        )
    }

    /**
     * A saved record wins. Otherwise one is rebuilt from the provisional sign-in, using the
     * discard target the local store holds under its attempt id. A target with emptyOnly becomes
     * SignInOnly, and any other becomes DiscardLocal.
     */
    internal suspend fun pending(): PendingInventoryOnboarding? {
        return preferences.getPendingOnboarding(local.source)
            ?: signIn.state()?.let { state ->
                val attempt = state.id
                // The bare return leaves pending() itself, so a missing attempt id or missing
                // discard target makes the whole call return null.
                val target = attempt?.let(local.store::localDiscardTarget) ?: return null
                check(target.localPersonId == local.person)
                val source = local.source
                val pending = PendingInventoryOnboarding(
                    source,
                    attempt,
                    target.localPersonId,
                    target.inventoryId,
                    null,
                    separateChoice(attempt),
                    choice = if (target.emptyOnly) OnboardingChoice.SignInOnly else OnboardingChoice.DiscardLocal,
                    existingCloud = ExistingCloudDestination(target.cloudPersonId, target.cloudInventories),
                )
                // Saving the rebuilt record makes later calls take the preferences branch, so
                // separateChoice and the store lookup run only once per attempt.
                preferences.persistOnboarding(pending)
                pending
            }
    }

    /**
     * Entry points that start, confirm, and cancel an onboarding attempt, plus the
     * authentication check. Each one runs its work through the locked helper.
     */
    suspend fun pendingConnection(): PendingInventoryOnboarding? = locked { pending() }

    /**
     * Whether the pending attempt can still authenticate on this device. A denied person,
     * a deleted or revoking session, or a rejected provisional sign-in ends it; a rejected
     * sign-in counts even when no pending choice is saved.
     */
    suspend fun canAuthenticate(): Boolean = locked {
        // The identity checked is the pending personId, or the existing cloud person when no
        // personId is bound yet.
        val pending = pending()
        (pending?.personId ?: pending?.existingCloud?.personId)?.let { identity ->
            if (local.store.cloudPersonDenied(identity)) {
                // Only an attempt using the active session tells the session that the person is
                // deleted; either way a denied person ends authentication.
                if (pending?.usingActiveSession == true) session.personDeleted(identity)
                return@locked false
            }
        }
        val phase = session.state()
        if (phase in setOf(AuthorizationState.PersonDeleted, AuthorizationState.RevocationPending)) return@locked false
        val provisional = signIn.state()
        if (provisional?.rejected == true) return@locked false
        // Without a pending record, or with one not on the active session, authentication is
        // possible only in LocalOnly. For example, a rejected-free state with no record and phase
        // LocalOnly gives true.
        if (pending == null || !pending.usingActiveSession) return@locked phase == AuthorizationState.LocalOnly
        // On the active session, the signed-in person must be the one the record is bound to.
        session.personId() == pending.personId
    }

    suspend fun begin(
        attemptId: String,
        inventoryId: String,
        acknowledgeSeparate: Boolean = false,
    ): Unit = locked { beginOnboarding(attemptId, inventoryId, acknowledgeSeparate) }

    suspend fun beginSignedIn(
        inventoryId: String,
        expectedPerson: String? = null,
    ): Unit = locked { beginSignedInLocked(inventoryId, expectedPerson) }

    suspend fun beginExistingCloud(
        review: ConnectionReview,
        discardLocal: Boolean,
    ): Unit = locked { beginExistingCloudOnboarding(review, discardLocal) }

    /**
     * Finishes the provisional sign-in of a connection started while signed out: establishes its
     * Person, binds the pending connection to that Person and attaches the sign-in to the session.
     */
    suspend fun finishSignIn(): PendingInventoryOnboarding = locked {
        val pending = checkNotNull(pending()) { "This connection is no longer pending." }
        // An already bound person is reused. Otherwise the provisional sign-in is established with
        // the attempt, local person and acknowledgement flag, and its id is taken.
        val person = pending.personId ?: signIn.establish(pending.attemptId, pending.localPersonId, pending.acknowledgeSeparate).id
        // The person is recorded in both the store and preferences before the record is resolved
        // against it.
        local.store.resumeCloudPerson(person, pending.attemptId)
        preferences.resumeCloudPerson(local.source, person)
        val resolved = preferences.resolveOnboarding(pending, person)
        // The sign-in is attached only while the provisional state still carries this attempt. A
        // record whose sign-in state is gone or replaced is resolved without attaching.
        if (signIn.state()?.id == pending.attemptId) signIn.attach(pending.attemptId, session)
        resolved
    }

    suspend fun reconfirmDiscard(confirmationId: String): Unit = locked {
        val pending = checkNotNull(pending())
        // Reconfirming is refused once the destination is ready; discardTarget also throws for
        // ConnectLocal.
        check(!pending.destinationReady)
        local.store.reconfirmLocalDiscard(pending.discardTarget(), confirmationId)
    }

    /**
     * Cancels an attempt whose provisional sign-in was rejected, together with its
     * pending choice and any scheduled local discard.
     */
    suspend fun cancelRejected(attemptId: String): Unit = locked {
        val pending = pending()
        // A pending record for a different attempt stops the cancel before anything is touched.
        if (pending != null && pending.attemptId != attemptId) {
            error("The pending connection changed.")
        }
        val provisional = signIn.state()
        // With nothing saved and no provisional sign-in, there is nothing to cancel and the call
        // returns quietly.
        if (pending == null && provisional == null) return@locked
        // This fails when a record exists but the provisional state is gone, has another id, or is
        // not rejected.
        check(provisional?.id == attemptId && provisional.rejected) {
            "Resume the original connection until its outcome is known."
        }
        if (pending != null) {
            // ConnectLocal schedules no discard, so there is no target to cancel.
            if (pending.choice != OnboardingChoice.ConnectLocal) {
                local.store.cancelLocalDiscard(pending.discardTarget())
            }
            preferences.cancelOnboarding(pending)
        }
        // The provisional sign-in is cancelled last, after the record and any discard.
        signIn.cancel(attemptId)
    }

        // Brings the existing cloud destination's inventories onto this device; inventories
        // already held locally are only checked for pending sync work.
        private suspend fun downloadExistingCloud(
        onboarding: PendingInventoryOnboarding,
        accessToken: String,
    ): ConnectionPhase {
        val personId = checkNotNull(onboarding.personId)
        val cloud = checkNotNull(onboarding.existingCloud)
        val authorization = PersonAuthorization(personId, accessToken)
        val confirmed = transport.inventories(authorization).map(ReplicaInventoryId::value)
        // Every recorded inventory must still be listed by the server, and extra ones are ignored.
        // For example, recorded [a, b] passes against [a, b, c] but fails against [a].
        check(cloud.inventories.all(confirmed::contains)) {
            "The existing cloud Inventories changed. Local work is retained."
        }
        val retained = local.store.cloudInventories(personId).toSet()
        for (inventoryId in cloud.inventories) {
            if (inventoryId in retained) {
                val progress = local.store.pendingSyncProgress(personId, inventoryId)
                if (progress != null || local.store.pendingCloudCreation(personId, inventoryId)) {
                    // The first retained inventory with unsent sync work or a pending cloud
                    // creation ends this pass with its phase; creation without progress maps from
                    // WaitingForHistory. Later inventories wait for another call.
                    return (progress ?: ReplicaProgress.WaitingForHistory).toConnectionPhase()
                }
                continue
            }
            val target = ReplicaInventoryId(inventoryId)
            val snapshot = transport.snapshot(authorization, target)
            // Preparing from the snapshot reports which blobs are missing. Each missing blob is
            // downloaded and staged one at a time before the replica is installed.
            val download = local.store.prepareReplica(
                person = personId,
                inventory = inventoryId,
                response = snapshot,
            )
            for (blobId in download.missingBlobs) {
                local.store.stageReplicaBlob(
                    person = personId,
                    inventory = inventoryId,
                    blob = blobId.value,
                    bytes = transport.downloadBlob(
                        authorization,
                        target,
                        blobId,
                    ),
                )
            }
            val progress = local.store.installReplica(personId, inventoryId).toConnectionPhase()
            // Installation stops at the first inventory that does not reach Connected.
            if (progress != ConnectionPhase.Connected) return progress
        }
        // Reached only when every recorded inventory was already synced or installed as Connected,
        // including when the list is empty.
        return ConnectionPhase.Connected
    }
}
