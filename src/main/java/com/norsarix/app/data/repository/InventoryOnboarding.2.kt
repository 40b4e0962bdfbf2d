package com.norsarix.app.data.repository

import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.storage.cancelLocalDiscard
import com.norsarix.storage.cloudPersonDenied
import com.norsarix.storage.reconfirmLocalDiscard

/**
 * Entry points that start, confirm, and cancel an onboarding attempt, plus the
 * authentication check. Each one runs its work through the locked helper.
 */
class InventoryOnboarding internal constructor(
    private val local: LocalInventories,
    private val preferences: PreferencesManager,
    private val signIn: ProvisionalSignIn,
    private val session: CloudSession,
) {
    suspend fun pendingConnection(): PendingInventoryOnboarding? = locked { pending() }

    /**
     * Whether the pending attempt can still authenticate on this device. A denied person,
     * a deleted or revoking session, or a rejected provisional sign-in ends it; a rejected
     * sign-in counts even when no pending choice is saved.
     */
    suspend fun canAuthenticate(): Boolean = locked {
        val pending = pending()
        (pending?.personId ?: pending?.existingCloud?.personId)?.let { identity ->
            if (cloudPersonDenied(local.store, identity)) {
                // When the denied person came from the active session, that session is marked
                // deleted before the check fails.
                if (pending?.usingActiveSession == true) session.personDeleted(identity)
                return@locked false
            }
        }
        val phase = session.state()
        if (phase in setOf(AuthorizationState.PersonDeleted, AuthorizationState.RevocationPending)) return@locked false
        val provisional = signIn.state()
        if (provisional?.rejected == true) return@locked false
        // Without a pending attempt on the active session, authentication is possible only while
        // the session is LocalOnly.
        if (pending == null || !pending.usingActiveSession) return@locked phase == AuthorizationState.LocalOnly
        // An active-session attempt stays valid only while the session still belongs to the person
        // it was started for.
        session.personId() == pending.personId
    }

    suspend fun begin(
        attemptId: String,
        inventoryId: String,
        acknowledgeSeparate: Boolean = false,
    ): Unit = locked { beginLocked(attemptId, inventoryId, this, acknowledgeSeparate) }

    suspend fun beginSignedIn(
        inventoryId: String,
        expectedPerson: String? = null,
    ): Unit = locked { beginSignedInLocked(inventoryId, this, expectedPerson) }

    suspend fun beginExistingCloud(
        review: ConnectionReview,
        discardLocal: Boolean,
    ): Unit = locked { beginExistingCloudLocked(review, discardLocal, this) }

    suspend fun reconfirmDiscard(confirmationId: String): Unit = locked {
        val pending = checkNotNull(pending())
        // The discard can be reconfirmed only while the destination is not ready.
        check(!pending.destinationReady)
        reconfirmLocalDiscard(local.store, discardTarget(pending), confirmationId)
    }

    /**
     * Cancels an attempt whose provisional sign-in was rejected, together with its
     * pending choice and any scheduled local discard.
     */
    suspend fun cancelRejected(attemptId: String): Unit = locked {
        val pending = pending()
        // A different pending attempt throws before anything is cancelled.
        if (pending != null && pending.attemptId != attemptId) {
            error("The pending connection changed.")
        }
        val provisional = signIn.state()
        // With neither a pending choice nor a provisional sign-in, there is nothing left to
        // cancel, so a repeated call returns quietly.
        if (pending == null && provisional == null) return@locked
        // Cancelling is allowed only after this attempt's own provisional sign-in was rejected; an
        // outcome that is still unknown throws instead.
        check(provisional?.id == attemptId && provisional.rejected) {
            "Resume the original connection until its outcome is known."
        }
        if (pending != null) {
            if (pending.choice != OnboardingChoice.ConnectLocal) {
                cancelLocalDiscard(local.store, discardTarget(pending))
            }
            preferences.cancelOnboarding(pending)
        }
        signIn.cancel(attemptId)
    }
}
