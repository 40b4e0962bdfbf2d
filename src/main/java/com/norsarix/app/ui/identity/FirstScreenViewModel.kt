package com.norsarix.app.ui.identity

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.data.model.InventoryStorage
import com.norsarix.app.data.repository.FirstSignIn
import com.norsarix.app.data.repository.InventoryCatalog
import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.identity.ClientLifecycle
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsFunnelStep
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.util.PreferencesManager
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.BrowserAuthentication
import com.norsarix.identity.CloudSession
import com.norsarix.identity.IdentityLinkOffer
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.identity.SignInMethod
import com.norsarix.sync.CloudInventoryTransport
import com.norsarix.sync.R2ReplicaTransport
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the first screen of the app as one FirstScreenState held in a StateFlow. route() and
 * showRecovery() pick the step from stored preferences, the local inventories and the sign-in
 * attempt. The public handlers first check the current step and the busy flag, then do their slow
 * work through work(). The cloud collaborators are nullable, and when any of them is null the
 * class treats cloud sign-in as unavailable.
 */
@HiltViewModel
class FirstScreenViewModel internal constructor(
    private val catalog: InventoryCatalog,
    private val preferences: PreferencesManager,
    private val active: CloudSession?,
    private val signIn: ProvisionalSignIn?,
    private val transport: CloudInventoryTransport?,
    private val browser: BrowserAuthentication?,
    private val telemetry: ClientTelemetry,
    internal val lifecycle: ClientLifecycle? = null,
) : ViewModel() {
    /**
     * Builds the nullable collaborators from CloudIdentity. When identity.configured is false, the
     * transport and the browser stay null, so `configured` is false even when a session and a
     * pending sign-in exist.
     */
    @Inject constructor(
        catalog: InventoryCatalog,
        preferences: PreferencesManager,
        identity: CloudIdentity,
        telemetry: ClientTelemetry,
        lifecycle: ClientLifecycle,
    ) : this(
        catalog = catalog,
        preferences = preferences,
        active = identity.session,
        signIn = identity.pendingSignIn,
        transport = if (identity.configured) {
            // The transport is created only for a configured identity. Its absence alone is enough
            // to turn every cloud path off.
            R2ReplicaTransport("https://api.example", telemetry.httpClient(30L))
        } else null,
        browser = if (identity.configured) identity.authentication else null,
        telemetry = telemetry,
        lifecycle = lifecycle,
    )

    /**
     * Lazy, and checkNotNull throws IllegalStateException on first access if signIn or browser is
     * null. Every read sits behind `configured`, an IdentityChoice step that only a configured
     * build reaches, or a work() block whose failures end in the Recovery error state.
     */
    val identityChoice: InitialIdentityChoice by lazy {
        InitialIdentityChoice(
            signIn = checkNotNull(signIn),
            browser = checkNotNull(browser),
        )
    }

    internal val local: LocalInventories get() = catalog.local
    /**
     * All four cloud pieces must be present. A build with only a session and a pending sign-in
     * still counts as local-only.
     */
    internal val configured: Boolean get() = active != null && signIn != null && transport != null && browser != null

    internal val mutableState = MutableStateFlow(FirstScreenState())
    val state: StateFlow<FirstScreenState> = mutableState.asStateFlow()

    /**
     * Holds the job most recently started by work(). Each call replaces it, and the busy flag
     * keeps a second job from starting while one runs.
     */
    internal var workJob: Job? = null
    /**
     * Lazy, and it throws on first use if signIn, active or transport is null. It is used only
     * inside work(), which turns that failure into the Recovery error state.
     */
    private val completion by lazy {
        FirstSignIn(
            local = local,
            catalog = catalog,
            preferences = preferences,
            signIn = checkNotNull(signIn),
            session = checkNotNull(active),
            transport = checkNotNull(transport),
        )
    }

    /**
     * The first route() sets busy. A lifecycle change that arrives while a job is still running is
     * dropped by work()'s busy guard instead of being queued.
     */
    init {
        work { route() }
        lifecycle?.let { application ->
            viewModelScope.launch { application.changes.collect {
                work { route() }
            } }
        }
        // The identity choice is observed only when configured, because touching identityChoice
        // otherwise would throw.
        if (configured) viewModelScope.launch {
            identityChoice.state.collect(IdentityChoiceObserver)
        }
        viewModelScope.launch {
            state.collect(FirstScreenStateObserver)
        }
        viewModelScope.launch {
            // Starts as null, so the first collected step is always recorded. StateFlow conflates
            // values, so a step that is replaced before this collector runs is never recorded.
            var lastTracked: FirstScreenStep? = null
            state.collect { current ->
                // Record each step once when the screen moves to it.
                if (current.step != lastTracked) {
                    session.action("firstScreen.step", "step" to current.step.name)
                    lastTracked = current.step
                }
            }
        }
    }

    /**
     * Picks the starting step in a fixed order. Recovery from the lifecycle wins first. With no
     * pending first sign-in, any sign of existing work goes to Inventories. Otherwise an open
     * attempt goes to recovery, a local start goes to Inventories with creation requested, and
     * anything else goes to Welcome. With a pending sign-in, a stored connection review opens that
     * inventory, and without one the screen falls to recovery.
     */
    private suspend fun route(): Unit = withContext(Dispatchers.IO) {
        // A null lifecycle counts as "not recovered" and falls through to the preference checks.
        if (lifecycle?.recover() == true) {
            catalog.beginSession()
            catalog.refresh()
            mutableState.value = FirstScreenState(step = FirstScreenStep.Welcome)
            return@withContext
        }
        val ownerKey = local.source
        val pending = preferences.getFirstSignIn(ownerKey)
        if (pending == null) {
            val localWork = withContext(Dispatchers.IO) {
                local.all().any { it.storage == InventoryStorage.Local }
            }
            // Null when there is no session, so without cloud identity only the local and
            // preference checks can send the user to Inventories.
            val verifiedOutcome = active?.personId()
            if (
                verifiedOutcome != null ||
                localWork ||
                preferences.getPendingCreation(ownerKey) != null ||
                preferences.getConnectionReview(ownerKey) != null ||
                preferences.getPendingOnboarding(ownerKey) != null
            ) {
                mutableState.value = FirstScreenState(step = FirstScreenStep.Inventories)
                return@withContext
            }
            val proof = signIn?.state()
            if (proof != null) {
                showRecovery()
            } else if (preferences.hasStartedLocally(ownerKey)) {
                mutableState.value = FirstScreenState(
                    step = FirstScreenStep.Inventories,
                    createInventory = true,
                )
            } else {
                mutableState.value = FirstScreenState(step = FirstScreenStep.Welcome)
            }
            return@withContext
        }
        // A stored connection review takes priority over showing recovery for the pending sign-in.
        val review = preferences.getConnectionReview(ownerKey)
        if (review != null) mutableState.value = FirstScreenState(
            step = FirstScreenStep.Inventories,
            reviewInventoryId = review,
        ) else showRecovery()
    }

    /**
     * Works out which recovery-style step fits the current attempt and session and copies it into
     * the state, keeping unrelated fields such as email. The optional error is shown on whichever
     * step is chosen.
     */
    internal suspend fun showRecovery(error: String? = null): Unit = withContext(Dispatchers.IO) {
        val proof = signIn?.state()
        val pending = preferences.getFirstSignIn(local.source)
        val authentication = active?.state()
        val localOnly = authentication == AuthorizationState.LocalOnly
        val localInventories = local.all().filter { it.storage == InventoryStorage.Local }
        // Local work needs a local-only session, an attempt or pending sign-in, and at least one
        // Local-storage inventory or a pending creation. For example, an open attempt with one
        // Local inventory gives LocalReview.
        val localWork = localOnly && (proof != null || pending != null) && (
            localInventories.isNotEmpty() ||
                preferences.getPendingCreation(local.source) != null
        )
        // IdentityChoice is offered only for a verified proof that has a preview and no pending
        // first sign-in, and only when identityChoice.open accepts the id. `configured` comes
        // before identityChoice, so the lazy value is never built without its collaborators.
        if (
            !localWork &&
            configured &&
            localOnly &&
            pending == null &&
            proof != null &&
            !proof.needsAuthentication &&
            proof.preview != null &&
            identityChoice.open(proof.id)
        ) {
            mutableState.value = state.value.copy(
                step = FirstScreenStep.IdentityChoice,
                error = error,
                attemptId = proof.id,
                canCancel = !proof.linking,
                canAuthenticate = false,
            )
            return@withContext
        }
        val step = when {
            localWork -> FirstScreenStep.LocalReview
            proof != null || pending != null -> FirstScreenStep.Recovery
            else -> FirstScreenStep.Welcome
        }
        // The pending sign-in's attempt id wins over the proof's id, so retry and cancel target
        // the stored attempt.
        val stableAttempt = pending?.attemptId ?: proof?.id
        // True only when a proof exists and either needs authentication or has no preview. With no
        // proof it is false.
        val needsArchive = proof?.let { it.needsAuthentication || it.preview == null } == true
        // A null proof yields null, and null != false is true, so cancelling is allowed. A proof
        // with linking=false, establishing=true and rejected=false gives false, so it is blocked.
        // A destination already marked ready also blocks it.
        val cancellable = localOnly && pending?.destinationReady != true && proof?.let { !it.linking && (!it.establishing || it.rejected) } != false
        mutableState.value = state.value.copy(
            step = step,
            error = error,
            attemptId = stableAttempt,
            canCancel = cancellable,
            canAuthenticate = configured && localOnly && proof?.rejected != true,
            localInventories = localInventories,
            needsAuthentication = needsArchive,
        )
    }

    fun reviewLocal() {
        if (state.value.busy || state.value.step != FirstScreenStep.Welcome) return
        session.action("firstScreen.local.review")
        mutableState.value = state.value.copy(step = FirstScreenStep.LocalWarning, error = null)
    }

    fun back() {
        // Only Email and LocalWarning have a back action. Email returns to the step it was opened
        // from, and LocalWarning always returns to Welcome.
        if (state.value.busy || state.value.step !in setOf(FirstScreenStep.Email, FirstScreenStep.LocalWarning)) return
        session.action("firstScreen.back", "step" to state.value.step.name)
        mutableState.value = state.value.copy(
            step = if (state.value.step == FirstScreenStep.Email) {
                state.value.emailOrigin
            } else FirstScreenStep.Welcome,
        )
    }

    fun confirmLocal() {
        // There is no busy check here because work() refuses to start while busy.
        if (state.value.step != FirstScreenStep.LocalWarning) return
        session.action("firstScreen.local.confirm")
        work {
            // Throws if an attempt or a pending sign-in exists. work() catches the throw, so local
            // start cannot overwrite a cloud attempt.
            check(signIn?.state() == null && preferences.getFirstSignIn(local.source) == null)
            preferences.startLocally(local.source)
            catalog.refresh()
            lifecycle?.continueFromOnboarding()
            val current = catalog.state.value.inventories
            mutableState.value = FirstScreenState(
                step = FirstScreenStep.Inventories,
                createInventory = current.isEmpty(),
            )
        }
    }

    fun email() {
        if (
            state.value.busy ||
            state.value.step !in setOf(
                FirstScreenStep.Welcome,
                FirstScreenStep.Recovery,
                FirstScreenStep.LocalReview,
            ) ||
            !state.value.canAuthenticate
        ) return
        session.action("firstScreen.email")
        // Records the origin step so back() can return to it.
        mutableState.value = state.value.copy(
            step = FirstScreenStep.Email,
            error = null,
            emailOrigin = state.value.step,
        )
    }

    fun setEmail(value: String) {
        if (!state.value.busy && state.value.step == FirstScreenStep.Email) {
            mutableState.value = state.value.copy(email = value, fieldError = null)
        }
    }

    fun authenticate(method: SignInMethod, activity: Activity) {
        if (
            !state.value.canAuthenticate ||
            state.value.step !in setOf(
                FirstScreenStep.Welcome,
                FirstScreenStep.Email,
                FirstScreenStep.Recovery,
                FirstScreenStep.LocalReview,
            )
        ) return
        val email = state.value.email.trim()
        // An empty email on the Email step shows a field error. An email sign-in from any other
        // step is ignored without a message.
        if (method == SignInMethod.EmailOtp && state.value.step == FirstScreenStep.Email && email.isEmpty()) {
            mutableState.value = state.value.copy(fieldError = "Enter your email address.")
            return
        }
        if (method == SignInMethod.EmailOtp && (state.value.step != FirstScreenStep.Email || email.isEmpty())) return
        session.action("firstScreen.signIn", "method" to method.name)
        // Checked before work(), so an unconfigured build shows the error without setting busy.
        if (!configured) {
            mutableState.value = state.value.copy(error = "Cloud sign-in is not configured for this build.")
            return
        }
        work {
            // If the session is no longer local-only, the state is recomputed instead of starting
            // a new attempt.
            if (active?.state() != AuthorizationState.LocalOnly) {
                showRecovery()
                return@work
            }
            lifecycle?.continueFromOnboarding()
            var attempt = checkNotNull(signIn).state()
            val starting = attempt == null
            // Starts a new attempt or restarts the existing one under the same id. Only a new
            // attempt is counted as a started sign-in.
            attempt = if (attempt == null) signIn.begin() else signIn.restart(attempt.id)
            if (starting) telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.SIGN_IN_STARTED))
            // The attempt id is published before the browser opens, so the state already names the
            // attempt if the login fails.
            mutableState.value = state.value.copy(attemptId = attempt.id)
            val authenticationResult = if (method == SignInMethod.EmailOtp) {
                checkNotNull(browser).loginWithEmail(activity, email, attempt.challenge.nonce, requestRefresh = true)
            } else {
                checkNotNull(browser).login(activity, method, attempt.challenge.nonce, requestRefresh = true)
            }
            // Hands the browser result to the sign-in attempt together with the challenge it
            // answered. finishOrOffer then decides whether to complete it or offer an identity
            // choice.
            signIn.receive(attempt.id, attempt.challenge.id, authenticationResult)
            finishOrOffer(attempt.id)
        }
    }

    fun retry() {
        session.action("firstScreen.retry")
        // On Erasing, retry only bumps cleanupAttempt and marks busy. finishErasure or
        // erasureFailed clear busy again.
        if (state.value.step == FirstScreenStep.Erasing) {
            if (!state.value.busy) mutableState.value = state.value.copy(
                busy = true,
                error = null,
                cleanupAttempt = state.value.cleanupAttempt + 1,
            )
            return
        }
        if (
            state.value.step == FirstScreenStep.Loading ||
            (state.value.step == FirstScreenStep.Recovery && state.value.attemptId == null)
        ) work { route() }
        else if (state.value.step == FirstScreenStep.Recovery && configured) {
            // Retrying recovery resumes the shown attempt. With no attempt id, the screen is routed again.
            val attemptId = state.value.attemptId ?: return
            work {
                finishOrOffer(attemptId)
            }
        }
    }

    fun finishErasure() {
        if (state.value.step != FirstScreenStep.Erasing) return
        // Busy must be cleared first, or work() would refuse to re-route.
        mutableState.value = state.value.copy(busy = false)
        work { route() }
    }

    fun erasureFailed() {
        if (state.value.step == FirstScreenStep.Erasing) mutableState.value = state.value.copy(
            busy = false,
            error = "Couldn't finish removing cloud data. Try again.",
        )
    }

    /**
     * Offers the identity choice only when no first sign-in is pending and identityChoice.open
     * accepts the attempt. Otherwise it completes the sign-in, records completion and resets the
     * screen to Inventories.
     */
    private suspend fun finishOrOffer(attemptId: String) {
        if (preferences.getFirstSignIn(local.source) == null && identityChoice.open(attemptId)) {
            showRecovery()
            return
        }
        completion.complete(attemptId)
        telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.SIGN_IN_COMPLETED))
        mutableState.value = FirstScreenState(step = FirstScreenStep.Inventories)
    }

    fun warnSeparate(offer: IdentityLinkOffer) {
        session.action("firstScreen.identity.separate.review")
        // This review step is local to identityChoice and needs no background work, so it is
        // called directly.
        if (!state.value.busy && state.value.step == FirstScreenStep.IdentityChoice) identityChoice.warn(offer)
    }

    fun backFromSeparate(review: SeparatePersonReview) {
        session.action("firstScreen.identity.separate.back")
        if (!state.value.busy && state.value.step == FirstScreenStep.IdentityChoice) identityChoice.back(review)
    }

    fun confirmSeparate(review: SeparatePersonReview) {
        session.action("firstScreen.identity.separate.confirm")
        if (state.value.step != FirstScreenStep.IdentityChoice) return
        work {
            // Continues to completion only when decline reports success. Otherwise
            // identityChoice's own state stays on screen.
            if (identityChoice.decline(review)) {
                finishOrOffer(review.offer.attemptId)
            }
        }
    }

    fun linkIdentity(offer: IdentityLinkOffer, method: SignInMethod, activity: Activity) {
        session.action("firstScreen.identity.link", "method" to method.name)
        if (state.value.step != FirstScreenStep.IdentityChoice) return
        work {
            // Completes only when the link succeeds. A false result leaves the IdentityChoice step
            // in place.
            if (identityChoice.link(offer, method, activity)) {
                finishOrOffer(offer.attemptId)
            }
        }
    }

    fun resumeLink(offer: IdentityLinkOffer) {
        session.action("firstScreen.identity.link.resume")
        if (state.value.step != FirstScreenStep.IdentityChoice) return
        work {
            if (identityChoice.resume(offer)) finishOrOffer(offer.attemptId)
        }
    }

    fun cancel() {
        if (
            state.value.step !in setOf(
                FirstScreenStep.Recovery,
                FirstScreenStep.LocalReview,
                FirstScreenStep.IdentityChoice,
            ) ||
            !state.value.canCancel ||
            !configured
        ) return
        session.action("firstScreen.cancel")
        // A missing attempt id ends the cancel silently even though canCancel was true.
        val attemptId = state.value.attemptId ?: return
        work {
            completion.cancel(attemptId)
            telemetry.analytics(AnalyticsEvent.Funnel(AnalyticsFunnelStep.SIGN_IN_CANCELLED))
            // After the attempt is cancelled, the screen is routed again from the updated
            // preferences.
            route()
        }
    }

    fun creationOpened() {
        // Clears the creation request once the UI has opened it. Only route() and confirmLocal()
        // set it.
        mutableState.value = state.value.copy(createInventory = false)
    }

    fun reviewInventory(inventoryId: String) {
        // Only ids listed in localInventories are accepted, and an attempt id is required.
        if (state.value.step != FirstScreenStep.LocalReview || state.value.localInventories.none { it.id == inventoryId }) return
        val attemptId = state.value.attemptId ?: return
        session.action("firstScreen.inventory.review", "inventoryId" to inventoryId)
        work {
            completion.reviewInventory(attemptId, inventoryId)
            mutableState.value = FirstScreenState(
                step = FirstScreenStep.Inventories,
                reviewInventoryId = inventoryId,
            )
        }
    }

    fun openLocalWork() {
        if (state.value.busy || state.value.step != FirstScreenStep.LocalReview) return
        session.action("firstScreen.local.open")
        // Builds a fresh state, so attempt, error and review fields are dropped.
        mutableState.value = FirstScreenState(step = FirstScreenStep.Inventories)
    }

    fun reviewOpened() {
        // Clears the review request that route() or reviewInventory() set.
        mutableState.value = state.value.copy(reviewInventoryId = null)
    }

    /**
     * Runs one background action at a time. Busy is set before launch, and any call made while
     * busy is ignored.
     */
    private fun work(block: suspend () -> Unit) {
        if (state.value.busy) return
        mutableState.value = state.value.copy(busy = true, error = null)
        workJob = viewModelScope.launch {
            try {
                runCatching { block() }
                    .onFailure { error ->
                        if (error is kotlinx.coroutines.CancellationException) throw error
                        // Any other failure replaces the whole state with a bare Recovery step,
                        // dropping the attempt id, so a later retry re-routes.
                        mutableState.value = FirstScreenState(
                            step = FirstScreenStep.Recovery,
                            error = "Couldn't load this inventory. Retry.",
                        )
                    }
            } finally {
                // Clears busy on whatever state the block or the failure handler left, including
                // on cancellation.
                mutableState.value = state.value.copy(busy = false)
            }
        }
    }

}
