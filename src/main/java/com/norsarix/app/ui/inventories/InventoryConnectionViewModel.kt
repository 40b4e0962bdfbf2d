/*
 * Drives the screen that connects one local Inventory to the cloud and keeps it in one nullable
 * state flow that is null while no screen is open. Most actions check the current screen and then
 * go through work, which marks the screen busy, runs one suspending step, turns failures into the
 * screen's error, then clears busy and rereads the pending connection. Sign-in runs through
 * authenticate and reviewInitial. After that comes confirm, or the discard or separate-person
 * branches, and these end in connect. Without a configured identity service, transport, onboarding
 * and identityChoice are null, so the cloud steps check for null.
 */
package com.norsarix.app.ui.inventories

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.data.model.OnboardingChoice
import com.norsarix.app.data.repository.ConnectionChoice
import com.norsarix.app.data.repository.InventoryCatalog
import com.norsarix.app.data.repository.InventoryConnectionPreview
import com.norsarix.app.data.repository.InventoryOnboarding
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.identity.InitialIdentityChoice
import com.norsarix.app.ui.identity.SeparatePersonReview
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudUse
import com.norsarix.identity.IdentityLinkOffer
import com.norsarix.identity.SignInMethod
import com.norsarix.storage.Store
import com.norsarix.sync.CloudInventoryTransport
import com.norsarix.sync.ConnectionPhase
import com.norsarix.sync.InventoryConnectionTarget
import com.norsarix.sync.InventoryConnector
import com.norsarix.sync.R2ReplicaTransport
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Connects one local Inventory to the cloud: sign-in, the identity choice, the review of what the
 * sign-in finds, the discard review, and the connection itself. Without a configured identity
 * service every cloud step is refused.
 */
@HiltViewModel
class InventoryConnectionViewModel @Inject constructor(
    private val catalog: InventoryCatalog,
    private val preferences: PreferencesManager,
    private val identity: CloudIdentity,
    telemetry: ClientTelemetry,
) : ViewModel() {
    /**
     * Created once per view model. When the identity service is not configured it is null, and
     * onboarding is null with it.
     */
    private val transport: CloudInventoryTransport? =
        if (identity.configured) R2ReplicaTransport("https://api.example", telemetry.httpClient(30L)) else null
    /**
     * Given the same pendingSignIn and session properties of identity that authenticate,
     * reviewInitial and connect read.
     */
    private val onboarding: InventoryOnboarding? = transport?.let {
        InventoryOnboarding(catalog.local, catalog, preferences, identity.pendingSignIn, identity.session, it)
    }

    val identityChoice: InitialIdentityChoice? =
        if (identity.configured) InitialIdentityChoice(identity.pendingSignIn, identity.authentication) else null

    /**
     * Null means no connection screen is shown. It is internal, so code in this module can write
     * it, while the UI reads state.
     */
    internal val mutableState = MutableStateFlow<InventoryConnectionScreenState?>(null)
    val state: StateFlow<InventoryConnectionScreenState?> = mutableState.asStateFlow()
    /**
     * Holds the inventoryId of onboarding's pending connection. refreshPending rewrites it at
     * start-up and after every work step.
     */
    private val mutablePending = MutableStateFlow<String?>(null)
    /** The Inventory of a connection that was started and not finished, if any. */
    val pendingInventoryId: StateFlow<String?> = mutablePending.asStateFlow()

    /**
     * The last launched step, kept so prepareForErasure can cancel and await it. Both work and
     * linkIdentity overwrite it.
     */
    private var job: Job? = null

    /**
     * Starts three coroutines in viewModelScope: one passes each screen state to
     * ConnectionStateCollector, one runs IdentityChoiceCollectJob only when identityChoice exists,
     * and one loads the pending Inventory id.
     */
    init {
        viewModelScope.launch { state.collect(ConnectionStateCollector) }
        identityChoice?.let { choice -> viewModelScope.launch { IdentityChoiceCollectJob(choice).run() } }
        viewModelScope.launch { refreshPending() }
    }

    private suspend fun refreshPending() {
        // runCatching turns a failed read into null, so a read error looks like no pending
        // connection. A null onboarding also gives null.
        mutablePending.value = runCatching { onboarding?.pendingConnection()?.inventoryId }.getOrNull()
    }

    /** Runs one step for [inventoryId] at a time; failures become the screen's error. */
    private fun work(inventoryId: String, block: suspend (InventoryConnectionScreenState) -> Unit) {
        // A step runs only for the Inventory whose screen is open and only when no step is busy.
        // For example, with the screen open for A, a call for B returns here with no change.
        val current = state.value ?: return
        if (current.inventoryId != inventoryId || current.busy) return
        // Busy is set before launching, so a second call made before the coroutine starts already
        // fails the check above. The old error is cleared for the new step.
        mutableState.value = current.copy(busy = true, error = null)
        job = viewModelScope.launch {
            try {
                // The block gets the state as it is after busy was set, not the caller's earlier
                // snapshot.
                block(checkNotNull(state.value))
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that the cancel in prepareForErasure stops the step
                // instead of showing an error. The finally block still runs.
                throw cancelled
            } catch (failure: Exception) {
                // A failure without a message shows the generic text. It is written only if the
                // screen still belongs to inventoryId.
                update(inventoryId) { it.copy(error = failure.message ?: "Couldn't finish this step. Your work is retained. Try again.") }
            } finally {
                // Busy is cleared and the pending id reread even after a failure or cancellation,
                // so the screen does not stay locked.
                update(inventoryId) { it.copy(busy = false) }
                refreshPending()
            }
        }
    }

    private fun update(inventoryId: String, change: (InventoryConnectionScreenState) -> InventoryConnectionScreenState) {
        // The change applies only while the screen still shows inventoryId. If the screen was
        // closed or reopened for another Inventory, the change is dropped.
        state.value?.takeIf { it.inventoryId == inventoryId }?.let { mutableState.value = change(it) }
    }

    /** Shows the connection screen for a local Inventory. */
    fun open(inventoryId: String) {
        session.action("inventories.connection.open", "inventoryId" to inventoryId)
        // A running step blocks reopening. Otherwise the screen is replaced by a fresh state,
        // which drops any earlier review, error or discard review.
        if (state.value?.busy == true) return
        // Falls back to "Inventory" when the catalog does not list this id.
        val name = catalog.state.value.inventories.firstOrNull { it.id == inventoryId }?.name ?: "Inventory"
        mutableState.value = InventoryConnectionScreenState(inventoryId, name)
        // Without onboarding the screen still opens, only to show the configuration error.
        if (onboarding == null) {
            update(inventoryId) { it.copy(error = "Cloud sign-in is not configured for this build.") }
            return
        }
        work(inventoryId) {
            // Signed in needs both a session that is not local-only and a person id.
            val signedIn = identity.session.state() != AuthorizationState.LocalOnly && identity.session.personId() != null
            // A pending connection for a different Inventory is ignored here.
            val pending = onboarding.pendingConnection()?.takeIf { it.inventoryId == inventoryId }
            // Sign-in is offered only when not signed in, nothing is pending for this Inventory,
            // and onboarding allows it.
            val canAuthenticate = !signedIn && pending == null && onboarding.canAuthenticate()
            update(inventoryId) {
                it.copy(
                    confirmed = pending != null,
                    attemptId = pending?.attemptId,
                    choice = pending?.choice,
                    canConnect = signedIn && pending == null,
                    canAuthenticate = canAuthenticate,
                )
            }
            // A pending connection resumes at once inside the same work step, so busy stays set
            // through connect.
            if (pending != null) connect(inventoryId)
        }
    }

    /** Reopens the connection that was left pending. */
    fun recover() {
        session.action("inventories.connection.recover")
        viewModelScope.launch {
            // Reads the pending connection afresh rather than using pendingInventoryId. It does
            // nothing if there is none or the read fails.
            val inventoryId = runCatching { onboarding?.pendingConnection()?.inventoryId }.getOrNull() ?: return@launch
            open(inventoryId)
        }
    }

    fun close(inventoryId: String) {
        val current = state.value ?: return
        // Ignored while busy or for another Inventory.
        if (current.inventoryId != inventoryId || current.busy) return
        session.action("inventories.connection.close")
        val attemptId = current.attemptId
        // A rejected sign-in with an attempt is cancelled through onboarding first. The screen is
        // cleared only if cancelRejected returns, because a failure inside work leaves the screen
        // open with the error.
        if (current.rejected && attemptId != null) {
            work(inventoryId) { checkNotNull(onboarding).cancelRejected(attemptId); mutableState.value = null }
            return
        }
        // Every other close clears the identity choice and the screen at once, without calling
        // onboarding.
        identityChoice?.close()
        mutableState.value = null
    }

    fun authenticate(inventoryId: String, method: SignInMethod, activity: Activity) {
        // Only possible after open or connect set canAuthenticate. reviewInitial clears it again.
        if (state.value?.canAuthenticate != true) return
        session.action("inventories.connection.signIn", "method" to method.name)
        work(inventoryId) {
            val signIn = identity.pendingSignIn
            val previous = signIn.state()
            // An existing attempt is restarted by its id instead of a second one being begun.
            val attempt = if (previous == null) signIn.begin() else signIn.restart(previous.id)
            // The attempt id is stored before login, so it stays on the screen even if login
            // fails.
            update(inventoryId) { it.copy(attemptId = attempt.id) }
            val login = identity.authentication.login(activity, method, attempt.challenge.nonce, true)
            val received = signIn.receive(attempt.id, attempt.challenge.id, login)
            // The rejected flag is recorded before the review, which lets close cancel a rejected
            // attempt later.
            update(inventoryId) { it.copy(rejected = received.rejected) }
            reviewInitial(attempt.id, inventoryId)
        }
    }

    /** Offers the identity choice when the sign-in matches another one, else reviews the destination. */
    internal suspend fun reviewInitial(attemptId: String, inventoryId: String) {
        val choice = checkNotNull(identityChoice)
        // When open returns true, the sign-in first needs an identity decision. Busy is cleared
        // here so the choice can be acted on, since reviewSeparate and backFromSeparate require an
        // idle screen. The review waits until confirmSeparate or resumeLink calls this again.
        if (choice.open(attemptId)) {
            update(inventoryId) { it.copy(busy = false, canAuthenticate = false, linkPending = choice.state.value?.pending == true) }
            return
        }
        // A fresh preview inspects this attempt for this Inventory, using the stored first-sign-in
        // value for the local catalog's source.
        val review = InventoryConnectionPreview(catalog.local, identity.pendingSignIn, identity.session, checkNotNull(transport))
            .inspect(attemptId, inventoryId, preferences.getFirstSignIn(catalog.local.source))
        // After a review, connecting is allowed and sign-in is no longer offered. reviewedPerson
        // keeps the id of the person the review found, or null.
        update(inventoryId) {
            it.copy(
                attemptId = attemptId,
                review = review,
                reviewedPerson = review.person?.id,
                canAuthenticate = false,
                canConnect = true,
                canReviewAgain = false,
                linkPending = false,
            )
        }
    }

    fun retryReview(inventoryId: String, attemptId: String) {
        session.action("inventories.connection.review.retry")
        work(inventoryId) { reviewInitial(attemptId, inventoryId) }
    }

    /** Records the reviewed choice, then connects. */
    fun confirm(inventoryId: String) {
        val current = state.value ?: return
        // Ignored once confirmed, or before connecting is allowed.
        if (current.confirmed || !current.canConnect) return
        session.action("inventories.connection.confirm")
        work(inventoryId) { screen ->
            val flow = checkNotNull(onboarding)
            val review = screen.review
            // With no review the user was already signed in, so onboarding starts from the session
            // with reviewedPerson. A SignInOnly review starts from the existing cloud and keeps
            // local data. Any other review begins from its attempt.
            if (review == null) {
                flow.beginSignedIn(inventoryId, screen.reviewedPerson)
            } else if (review.choice == ConnectionChoice.SignInOnly) {
                flow.beginExistingCloud(review, discardLocal = false)
            } else {
                flow.begin(review.attemptId, inventoryId)
            }
            // The recorded choice follows the branch: SignInOnly only for a SignInOnly review, and
            // ConnectLocal otherwise, including when there was no review.
            update(inventoryId) { it.copy(confirmed = true, choice = if (review?.choice == ConnectionChoice.SignInOnly) OnboardingChoice.SignInOnly else OnboardingChoice.ConnectLocal) }
            connect(inventoryId)
        }
    }

    fun retry(inventoryId: String) {
        session.action("inventories.connection.retry")
        work(inventoryId) { connect(inventoryId) }
    }

    /**
     * Finishes the sign-in of a provisional attempt, then sends the Inventory with the session's
     * token. A connected Inventory ends the onboarding.
     */
    private suspend fun connect(inventoryId: String) {
        val flow = checkNotNull(onboarding)
        // The pending connection is read again from onboarding, so connect works on what
        // onboarding holds now. If nothing is pending, the step fails with this message.
        var pending = checkNotNull(flow.pendingConnection()) { "This connection is no longer pending." }
        // A provisional attempt is finished only when it is not on the active session and no
        // person is signed in. The returned pending connection replaces the one read above.
        if (!pending.usingActiveSession && identity.session.personId() == null) pending = flow.finishSignIn()
        val person = checkNotNull(identity.session.personId()) { "Sign in again to finish this connection." }
        // Only ConnectLocal sends data, which needs a foreground-action token for the person and
        // goes through InventoryConnector. Any other choice counts as connected at once.
        val phase = if (pending.choice == OnboardingChoice.ConnectLocal) {
            val token = checkNotNull(identity.session.tokenFor(CloudUse.ForegroundAction, person)) { "Sign in again to finish this connection." }
            InventoryConnector(catalog.local.store, checkNotNull(transport))
                .connect(InventoryConnectionTarget(pending.localPersonId, person, pending.inventoryId, pending.trackingOwnerId), token)
        } else ConnectionPhase.Connected
        // Only the Connected phase ends onboarding, after the destination is remembered. Any other
        // phase leaves the connection pending for retry.
        if (phase == ConnectionPhase.Connected) catalog.finishOnboarding(catalog.rememberOnboardingDestination(pending))
        // canAuthenticate turns on only when the phase is SignInRequired.
        update(inventoryId) { it.copy(phase = phase, canAuthenticate = phase == ConnectionPhase.SignInRequired) }
    }

    fun reviewDiscard(inventoryId: String) {
        // A null state counts as busy here, so discard review needs an open, idle screen.
        if (state.value?.busy != false) return
        session.action("inventories.connection.discard.review")
        // A new id marks this discard review. confirmDiscard accepts only the matching id, so a
        // confirmation from an earlier review is ignored.
        update(inventoryId) { it.copy(discardReviewId = Store.id(), error = null) }
    }

    fun backFromDiscard(inventoryId: String) {
        if (state.value?.busy != false) return
        update(inventoryId) { it.copy(discardReviewId = null, error = null) }
    }

    /** Removes the local Inventory in favour of the cloud Inventories the sign-in already has. */
    fun confirmDiscard(inventoryId: String, discardReviewId: String) {
        // Ignored unless the id matches the discard review now shown.
        if (state.value?.discardReviewId != discardReviewId) return
        session.action("inventories.connection.discard.confirm")
        work(inventoryId) { screen ->
            val flow = checkNotNull(onboarding)
            // An already confirmed connection is reconfirmed for discard by review id. Otherwise
            // the existing-cloud path starts with discardLocal, which requires a review.
            if (screen.confirmed) flow.reconfirmDiscard(discardReviewId)
            else flow.beginExistingCloud(checkNotNull(screen.review), discardLocal = true)
            update(inventoryId) { it.copy(confirmed = true, discardReviewId = null, choice = OnboardingChoice.DiscardLocal) }
            connect(inventoryId)
        }
    }

    fun reviewSeparate(offer: IdentityLinkOffer) {
        session.action("inventories.connection.identity.separate.review")
        // Warnings and going back need an open, idle screen and do not go through work.
        if (state.value?.busy == false) identityChoice?.warn(offer)
    }

    fun backFromSeparate(review: SeparatePersonReview) {
        session.action("inventories.connection.identity.separate.back")
        if (state.value?.busy == false) identityChoice?.back(review)
    }

    fun confirmSeparate(inventoryId: String, review: SeparatePersonReview) {
        session.action("inventories.connection.identity.separate.confirm")
        work(inventoryId) {
            // The review continues only when decline returns true.
            if (checkNotNull(identityChoice).decline(review)) reviewInitial(review.offer.attemptId, inventoryId)
        }
    }

    fun linkIdentity(inventoryId: String, offer: IdentityLinkOffer, method: SignInMethod, activity: Activity) {
        // Unlike work, this sets no busy flag, does not check inventoryId and does not reread the
        // pending connection. It still needs an idle screen, shows a link-specific error on
        // failure, and clears busy in finally.
        if (state.value?.busy != false) return
        job = viewModelScope.launch {
            try {
                LinkIdentityAction(method, this@InventoryConnectionViewModel, offer, activity, inventoryId).run()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                update(inventoryId) { it.copy(error = failure.message ?: "Couldn't link these sign-ins. Try again.") }
            } finally {
                update(inventoryId) { it.copy(busy = false) }
            }
        }
    }

    fun resumeLink(inventoryId: String, offer: IdentityLinkOffer) {
        session.action("inventories.connection.identity.link.resume")
        work(inventoryId) {
            // The review continues only when resume returns true.
            if (checkNotNull(identityChoice).resume(offer)) reviewInitial(offer.attemptId, inventoryId)
        }
    }

    /** Stops any step in flight and forgets the screen before this Client's data is erased. */
    suspend fun prepareForErasure() {
        // Cancel and then join, so no running step writes state after the fields below are
        // cleared.
        job?.cancel()
        job?.join()
        identityChoice?.close()
        mutableState.value = null
        mutablePending.value = null
    }
}
