package com.norsarix.app.data.repository

import com.norsarix.app.data.model.ExistingCloudDestination
import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.model.PendingInventoryOnboarding
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.CloudSession
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.storage.LocalDiscardTarget
import com.norsarix.storage.localDiscardTarget
import com.norsarix.sync.CloudInventoryTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class InventoryOnboarding(
    internal val local: LocalInventories,
    private val catalog: InventoryCatalog,
    internal val preferences: PreferencesManager,
    internal val signIn: ProvisionalSignIn,
    internal val session: CloudSession,
    internal val transport: CloudInventoryTransport,
) {
    /**
     * Mutex is not reentrant: calling locked from inside a locked block suspends forever.
     */
    private val mutex = Mutex()

    // Runs onboarding work on the IO dispatcher, one block at a time.
    private suspend fun <T> locked(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }

    internal suspend fun separateChoice(
        attemptId: String,
        acknowledged: Boolean = false,
    ): Boolean {
        preferences.getFirstSignIn(local.source)?.let {
            // A stored first sign-in must belong to this same attempt and local person; otherwise
            // this throws IllegalStateException instead of mixing two attempts.
            check(it.attemptId == attemptId && it.localPersonId == local.person) {
                "Resume the original sign-in."
            }
            // A caller's acknowledgement only passes if the stored record already carries it, so
            // the stored choice always wins.
            check(!acknowledged || it.acknowledgeSeparate) {
                "Resume the captured identity choice."
            }
            return it.acknowledgeSeparate
        }
        if (acknowledged) return true
        return signIn.state()?.takeIf { it.id == attemptId }?.separateConfirmed ?: false
    }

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

    internal suspend fun pending(): PendingInventoryOnboarding? {
        return preferences.getPendingOnboarding(local.source)
            ?: signIn.state()?.let { state ->
                val attempt = state.id
                // With no attempt id or no discard target, this returns null and stores nothing.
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
                // Persisted so later calls return the stored record instead of rebuilding it.
                preferences.persistOnboarding(pending)
                pending
            }
    }
}
