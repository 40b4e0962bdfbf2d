/*
 * Backs the identity settings screen: it loads the active cloud session's Person profile and runs
 * the display-name edit, identity linking and unlinking, the revocation flow ("require sign-in
 * elsewhere"), sign-in renewal and sign-out. Every network action runs through work, which keeps
 * one action at a time with the busy flag and turns failures into error text or a local-only
 * state. Profile, link, unlink and rename calls get their token through request, which checks the
 * Person before and after the call. Before and after each browser login or server call, the code
 * calls local.rebind(person) on the IO dispatcher. All screen state lives in one MutableStateFlow,
 * and each open step checks flags such as editing, linking, unlinking, revocation and signOut, so
 * at most one of these steps is open at a time.
 */
package com.norsarix.app.ui.identity

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.identity.ClientLifecycle
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.session.session
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsFunnelStep
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.BoundIdentity
import com.norsarix.identity.BrowserAuthentication
import com.norsarix.identity.CloudSession
import com.norsarix.identity.CloudUse
import com.norsarix.identity.IdentityApi
import com.norsarix.identity.IdentityConflict
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.PersonIdentity
import com.norsarix.identity.PersonProfile
import com.norsarix.identity.ProofPurpose
import com.norsarix.identity.ProviderUnavailable
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.identity.RevocationNotStarted
import com.norsarix.identity.SignInMethod
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.cloudPersonDenied
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists this Person's sign-in identities and updates the display name. */
@HiltViewModel
class IdentitySettingsViewModel internal constructor(
    internal val local: LocalInventories,
    internal val active: CloudSession?,
    internal val api: IdentityApi?,
    internal val signIn: ProvisionalSignIn? = null,
    internal val browser: BrowserAuthentication? = null,
    private val telemetry: ClientTelemetry,
    internal val lifecycle: ClientLifecycle? = null,
) : ViewModel() {
    /**
     * When the cloud identity is not configured, api, signIn and browser are passed as null. That
     * turns off deletion support and the link, unlink and revocation steps, and opened stops
     * before loading a profile.
     */
    @Inject
    constructor(
        local: LocalInventories,
        identity: CloudIdentity,
        telemetry: ClientTelemetry,
        lifecycle: ClientLifecycle,
    ) : this(
        local,
        identity.session,
        if (identity.configured) identity.api else null,
        if (identity.configured) identity.pendingSignIn else null,
        if (identity.configured) identity.authentication else null,
        telemetry,
        lifecycle,
    )

    /**
     * The single source of screen state; every method reads state.value and writes a changed copy
     * or a new state here.
     */
    internal val mutableState = MutableStateFlow(IdentitySettingsState())
    val state: StateFlow<IdentitySettingsState> = mutableState.asStateFlow()
    /**
     * Sign-out is offered whenever a lifecycle exists, even with no configured cloud identity.
     */
    val supportsSignOut: Boolean get() = lifecycle != null
    /**
     * Deletion needs a session, the API and browser authentication all at once, so an unconfigured
     * identity leaves it false.
     */
    val supportsDeletion: Boolean get() = active != null && api != null && browser != null

    /**
     * The profile starts loading during construction, through refresh and then opened.
     */
    init {
        refresh()
        viewModelScope.launch {
            // Keeps the state flow collected while the view model is alive.
            state.collect { }
        }
    }

    /**
     * Runs block in viewModelScope as the single active action. A call while busy is dropped, and
     * so is one made while a sign-out review is open, unless duringSignOut is set (opened and
     * continueSignOut set it). busy is set and error and notice are cleared before launching, so a
     * second tap in the same frame is already rejected.
     */
    private fun work(duringSignOut: Boolean = false, block: suspend () -> Unit) {
        if (state.value.busy || (state.value.signOut != null && !duringSignOut)) return
        mutableState.value = state.value.copy(busy = true, error = null, notice = null)
        viewModelScope.launch {
            // Keeps the rest of the state and only clears busy; an exception with a null or blank
            // message shows the generic connection text.
            fun problem(error: Throwable) {
                val reason = error.message?.takeIf(String::isNotBlank)
                    ?: "Review your connection and try again."
                mutableState.value = state.value.copy(busy = false, error = reason)
            }
            // Replaces the whole state, dropping profile, personId and any open step, so the
            // screen falls back to local-only with the reason shown.
            fun lost(reason: String) {
                mutableState.value = IdentitySettingsState(
                    localOnly = true,
                    error = reason,
                )
            }
            // On success only busy is cleared, on top of whatever state block itself wrote, so the
            // block's final state survives.
            try {
                block()
                mutableState.value = state.value.copy(busy = false)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (personDeleted: PersonDeleted) {
                lost("This Person has been deleted.")
            } catch (required: SignInRequired) {
                lost("Sign in again.")
            } catch (error: Throwable) {
                problem(error)
            }
        }
    }

    private fun rebindBeforeRevocationChallenge(person: String) {
        local.rebind(person)
    }

    private suspend fun rebindAfterRevocationLogin(person: String) {
        local.rebind(person)
    }

    /**
     * Returns true if the cloud already holds a pending revocation for person, and moves the
     * screen to the Pending step with link and unlink closed and re-authentication off. Callers
     * then stop with return@work. checkNotNull(active) throws IllegalStateException when there is
     * no session, and work reports that as an error.
     */
    private suspend fun revocationPending(person: String): Boolean {
        val cloud = checkNotNull(active)
        if (cloud.state(person) != AuthorizationState.RevocationPending) return false
        mutableState.value = state.value.copy(
            error = "Finish requiring sign-in elsewhere before signing in again. Your local work is retained.",
            canAuthenticate = false,
            revocation = RevocationStep.Pending,
            linking = false,
            unlinking = null,
        )
        return true
    }

    /** Opens the confirmation step for requiring sign-in elsewhere. */
    fun openRevocation() {
        val current = state.value
        // The confirm step opens only on a loaded profile, with browser login available and no
        // other step, renewal or re-authentication in progress.
        if (
            current.busy ||
            current.editing ||
            current.linking ||
            current.unlinking != null ||
            current.canAuthenticate ||
            current.pendingRenewal ||
            current.revocation != RevocationStep.None ||
            current.profile == null ||
            browser == null
        ) return
        session.action("identitySettings.revoke.open")
        mutableState.value = current.copy(
            error = null,
            revocation = RevocationStep.Confirm,
            notice = null,
        )
    }

    /**
     * Only leaves the Confirm step; after the flow has moved to Pending it cannot be cancelled
     * here.
     */
    fun cancelRevocation() {
        if (state.value.busy || state.value.revocation != RevocationStep.Confirm) return
        session.action("identitySettings.revoke.cancel")
        mutableState.value = state.value.copy(error = null, revocation = RevocationStep.None)
    }

    /** Proves the current sign-in, then records and continues the revocation request. */
    fun confirmRevocation(activity: Activity) {
        // Every guard returns silently. singleOrNull gives null when no identity or more than one
        // is marked current, and a current identity with no sign-in method also stops the flow.
        val current = state.value
        if (current.busy || current.revocation != RevocationStep.Confirm) return
        val person = current.personId ?: return
        val profile = current.profile ?: return
        val identities = profile.identities ?: return
        val authenticating = identities.singleOrNull { it.current } ?: return
        val method = authenticationMethod(authenticating) ?: return
        session.action("identitySettings.revoke.confirm")
        // Order: rebind, refuse while a provisional sign-in exists, take the revocation token, get
        // a Revoke challenge, prove the current identity through the browser with the challenge
        // nonce, rebind, record the revocation locally, and only then call revoke.
        work {
            withContext(Dispatchers.IO) {
                rebindBeforeRevocationChallenge(person)
            }
            if (signIn?.state() != null) error("Resolve the pending sign-in first.")
            val cloud = checkNotNull(active)
            val identity = checkNotNull(api)
            // A null revocation token throws IllegalStateException, which work shows as an error.
            val token = checkNotNull(cloud.tokenForRevocation(person))
            val challenge = identity.challenge(token, ProofPurpose.Revoke, person)
            val replacement = checkNotNull(browser).login(activity, method, challenge.nonce, false)
            withContext(Dispatchers.IO) {
                rebindAfterRevocationLogin(person)
            }
            // Recorded before the server call, so if revoke or the continuation fails,
            // pendingRevocation still returns this challenge id and resumeRevocation can finish
            // it.
            cloud.beginRevocation(challenge.id, person)
            // Set before revoke, so that if a later step throws, problem keeps the Pending step
            // and the screen offers resume instead of a fresh start.
            mutableState.value = state.value.copy(
                canAuthenticate = false,
                revocation = RevocationStep.Pending,
            )
            val proof = identity.revoke(token, challenge, replacement.idToken, person)
            // The server must answer for the same challenge; any other id is treated as provider
            // unavailability.
            if (proof.id != challenge.id) throw ProviderUnavailable()
            finishRevocation(person, token, challenge.id)
        }
    }

    /**
     * Continues a revocation already recorded in the cloud session, using the stored revocation id
     * and a fresh revocation token instead of a new challenge.
     */
    fun resumeRevocation() {
        val current = state.value
        if (current.busy || current.revocation != RevocationStep.Pending) return
        val person = current.personId ?: return
        session.action("identitySettings.revoke.resume")
        work {
            withContext(Dispatchers.IO) {
                rebindBeforeResumingRevocation(person)
            }
            val cloud = checkNotNull(active)
            val token = checkNotNull(cloud.tokenForRevocation(person))
            val revocationId = checkNotNull(cloud.pendingRevocation(person))
            finishRevocation(person, token, revocationId)
        }
    }

    private suspend fun rebindBeforeResumingRevocation(person: String) {
        local.rebind(person)
    }

    /** Signs in again to finish a pending revocation. */
    fun authenticateRevocation(method: SignInMethod, activity: Activity) {
        val current = state.value
        if (current.busy || current.revocation != RevocationStep.Authenticate) return
        val person = current.personId ?: return
        session.action(
            "identitySettings.revoke.authenticate",
            "method" to method.name,
        )
        work {
            withContext(Dispatchers.IO) {
                rebindBeforeRevocationSignIn(person)
            }
            val cloud = checkNotNull(active)
            val revocationId = checkNotNull(cloud.pendingRevocation(person))
            val identity = checkNotNull(api)
            val challenge = identity.startSignIn()
            val login = checkNotNull(browser).login(activity, method, challenge.nonce, false)
            val discovered = identity.discover(
                login.accessToken,
                challenge,
                login.idToken,
                person,
            ).person
            // A discover result with no Person gives a null id, which also differs from person, so
            // both a missing and a different Person raise IdentityConflict; work shows that as an
            // ordinary error.
            if (discovered?.id != person) throw IdentityConflict()
            withContext(Dispatchers.IO) {
                rebindAfterRevocationSignIn(person)
            }
            finishRevocation(person, login.accessToken, revocationId)
        }
    }

    private suspend fun rebindBeforeRevocationSignIn(person: String) {
        local.rebind(person)
    }

    private suspend fun rebindAfterRevocationSignIn(person: String) {
        local.rebind(person)
    }

    /**
     * Asks the server to continue revocationId and records the outcome in the cloud session. A
     * progress that is not ready returns early, so the Pending step stays and work only clears
     * busy, leaving a later resume to try again.
     */
    private suspend fun finishRevocation(
        person: String,
        accessToken: String,
        revocationId: String,
    ) {
        val cloud = checkNotNull(active)
        val progress = try {
            val identity = checkNotNull(api)
            identity.continueRevocation(accessToken, revocationId, person)
        } catch (_: RevocationNotStarted) {
            withContext(Dispatchers.IO) {
                rebindAfterRevocationNotStarted(person)
            }
            cloud.revocationNotStarted(revocationId, person)
            mutableState.value = IdentitySettingsState(
                personId = person,
                canAuthenticate = true,
                notice = "The request wasn't recorded. Sign in again, then start Require sign-in elsewhere again.",
            )
            return
        }
        // As in confirmRevocation, a reply for another revocation id is rejected.
        if (progress.id != revocationId) throw ProviderUnavailable()
        withContext(Dispatchers.IO) {
            rebindAfterRevocationProgress(person)
        }
        if (!progress.ready) return
        cloud.revocationConfirmed(revocationId, person)
        // A completed revocation also replaces the whole state, dropping the profile until the
        // user signs in again.
        mutableState.value = IdentitySettingsState(
            personId = person,
            canAuthenticate = true,
            notice = "Sign in again on this device to continue cloud work. Local work is retained on every device.",
        )
    }

    private suspend fun rebindAfterRevocationNotStarted(person: String) {
        local.rebind(person)
    }

    private suspend fun rebindAfterRevocationProgress(person: String) {
        local.rebind(person)
    }

    /** Opens the step for adding another sign-in identity. */
    fun openLink() {
        val current = state.value
        // Same guards as openRevocation, except linking is not checked, so calling it while
        // already linking just sets linking again.
        if (
            current.busy ||
            current.editing ||
            current.unlinking != null ||
            current.canAuthenticate ||
            current.pendingRenewal ||
            current.revocation != RevocationStep.None ||
            current.profile == null ||
            browser == null
        ) return
        session.action("identitySettings.link.open")
        mutableState.value = current.copy(
            error = null,
            notice = null,
            linking = true,
        )
    }

    /**
     * Closes the link step without any server call.
     */
    fun cancelLink() {
        if (state.value.busy || !state.value.linking) return
        session.action("identitySettings.link.cancel")
        mutableState.value = state.value.copy(error = null, linking = false)
    }

    /** Proves the current and the additional identity, then asks the server to link them. */
    fun linkIdentity(additional: SignInMethod, activity: Activity) {
        // Needs exactly one current identity that has a sign-in method; that method proves who the
        // user is, and additional is the identity being added.
        val current = state.value
        if (current.busy || !current.linking) return
        val person = current.personId ?: return
        val profile = current.profile ?: return
        val identities = profile.identities ?: return
        val authenticating = identities.singleOrNull { it.current } ?: return
        val method = authenticationMethod(authenticating) ?: return
        session.action(
            "identitySettings.link.confirm",
            "method" to additional.name,
        )
        work {
            withContext(Dispatchers.IO) {
                rebindBeforeLinkChallenge(person)
            }
            // A recorded revocation blocks linking and switches the screen to the Pending step.
            if (revocationPending(person)) return@work
            if (signIn?.state() != null) error("Resolve the pending sign-in first.")
            val identity = checkNotNull(api)
            // request gets the foreground token and the Link challenge together, with the Person
            // checked on both sides, and returns them as a Pair.
            val (token, challenge) = request(person) { token ->
                token to identity.challenge(token, ProofPurpose.Link, person)
            }
            val authentication = checkNotNull(browser)
            // Both logins carry the same challenge nonce: the first proves the current identity,
            // the second proves the added one.
            val proof = authentication.login(activity, method, challenge.nonce, false)
            val replacement = authentication.login(activity, additional, challenge.nonce, false)
            withContext(Dispatchers.IO) {
                rebindBeforeLink(person)
            }
            // link runs outside request, so SignInRequired is handled here the same way: the token
            // is reported as rejected, then the error is rethrown so work drops to local-only.
            val linked = try {
                identity.link(
                    token,
                    challenge,
                    proof.idToken,
                    replacement.idToken,
                    person,
                )
            } catch (required: SignInRequired) {
                val cloud = checkNotNull(active)
                cloud.accessRejected(token, person)
                throw required
            }
            // The server must report the same Person; then the reload replaces the state, which
            // also ends the link step.
            if (linked.id != person) throw IdentityConflict()
            loadProfile(person)
        }
    }

    private suspend fun rebindBeforeLinkChallenge(person: String) {
        local.rebind(person)
    }

    private suspend fun rebindBeforeLink(person: String) {
        local.rebind(person)
    }

    /** Reloads the identity settings unless the name is being edited. */
    fun refresh() {
        // While the name is being edited a refresh is skipped, so the draft is not touched.
        if (state.value.editing) return
        session.action("identitySettings.refresh")
        opened()
    }

    fun openUnlink(person: String, identity: BoundIdentity) {
        val current = state.value
        val profile = current.profile ?: return
        // The Person and the identity must match the loaded profile, and no other step, renewal or
        // re-authentication may be active.
        if (
            current.busy ||
            current.editing ||
            current.linking ||
            current.unlinking != null ||
            current.personId != person ||
            profile.person.id != person ||
            current.canAuthenticate ||
            current.pendingRenewal ||
            current.revocation != RevocationStep.None ||
            browser == null ||
            !profile.identities.contains(identity)
        ) return
        // Removal is offered only if another identity with a sign-in method remains, so the Person
        // keeps a way to sign in. Example: identities A (has a method) and B (none): opening
        // unlink for A finds nothing remaining and returns.
        val remaining = profile.identities.any {
            it != identity && authenticationMethod(it) != null
        }
        if (!remaining) return
        session.action("identitySettings.unlink.open")
        mutableState.value = current.copy(
            error = null,
            notice = null,
            unlinking = UnlinkReview(person, identity),
        )
    }

    fun cancelUnlink(review: UnlinkReview) {
        // Compares by reference, so a review object from an earlier open step does not close the
        // current one.
        if (state.value.busy || state.value.unlinking !== review) return
        session.action("identitySettings.unlink.cancel")
        mutableState.value = state.value.copy(error = null, unlinking = null)
    }

    /** Proves the kept identity, then removes the other one from this Person. */
    fun unlinkIdentity(review: UnlinkReview, keptMethod: SignInMethod, activity: Activity) {
        val current = state.value
        // The review must be the exact object on screen and belong to the current Person.
        if (current.unlinking !== review || current.personId != review.personId) return
        val removing = review.identity
        val person = review.personId
        if (current.busy) return
        // none returns true when no identity other than the removed one uses keptMethod, and a
        // null profile or identity list gives null; since both differ from false, the call
        // returns. Example: removing A while keeping Google works only if some identity other than
        // A maps to Google.
        if (current.profile?.identities?.none {
                it != removing && authenticationMethod(it) == keptMethod
            } != false
        ) return
        session.action(
            "identitySettings.unlink.confirm",
            "method" to keptMethod.name,
        )
        work {
            withContext(Dispatchers.IO) {
                rebindBeforeUnlinkChallenge(person)
            }
            if (revocationPending(person)) return@work
            if (signIn?.state() != null) error("Resolve the pending sign-in first.")
            val identity = checkNotNull(api)
            // The Unlink challenge is bound to this Person, and only the kept identity is proved
            // by browser login.
            val (token, challenge) = request(person) { token ->
                token to identity.challenge(token, ProofPurpose.Unlink, person)
            }
            val login = checkNotNull(browser).login(activity, keptMethod, challenge.nonce, false)
            withContext(Dispatchers.IO) {
                rebindBeforeUnlink(person)
            }
            // As with link, unlink runs outside request, so a rejected token is reported before
            // rethrowing.
            try {
                identity.unlink(
                    token,
                    challenge,
                    login.idToken,
                    removing.subject,
                    person,
                )
            } catch (required: SignInRequired) {
                val cloud = checkNotNull(active)
                cloud.accessRejected(token, person)
                throw required
            }
            loadProfile(person)
            // Set after loadProfile, because loadProfile may replace the whole state and would
            // clear an earlier notice.
            mutableState.value = state.value.copy(notice = "Sign-in identity removed.")
        }
    }

    private suspend fun rebindBeforeUnlinkChallenge(person: String) {
        local.rebind(person)
    }

    private suspend fun rebindBeforeUnlink(person: String) {
        local.rebind(person)
    }

    /** Loads the settings for the active session's person and completes a ready renewal. */
    fun opened() {
        // Allowed during a sign-out review so the screen can still check that the Person is valid
        // while the review is open.
        work(duringSignOut = true) {
            val person = active?.personId()
            // With no session Person the screen becomes local-only; this ends work normally,
            // without an error.
            if (person == null) {
                mutableState.value = IdentitySettingsState(localOnly = true)
                return@work
            }
            if (state.value.personId != person) {
                // A different Person gets a fresh state, but busy stays true so no other action
                // can start before work clears it.
                mutableState.value = IdentitySettingsState(busy = true, personId = person)
            }
            // While a sign-out review is open, only confirm that the person is still valid.
            if (state.value.signOut != null) {
                requirePerson(person)
                return@work
            }
            // With no configured identity API no profile is loaded, and personId stays set.
            if (api == null) return@work
            if (revocationPending(person)) return@work
            // Only a provisional sign-in that is renewing this Person counts; one for another
            // Person is ignored here.
            val pending = signIn?.state()?.takeIf { it.renewingPersonId == person }
            mutableState.value = state.value.copy(
                pendingRenewal = pending != null,
            )
            // A renewal that no longer needs a browser sign-in is completed here, and completion
            // is recorded in telemetry.
            if (pending != null && !pending.needsAuthentication) {
                withContext(Dispatchers.IO) {
                    rebindBeforeRenewal(person)
                }
                checkNotNull(signIn).renewSession(pending.id, checkNotNull(active))
                telemetry.analytics(
                    AnalyticsEvent.Funnel(AnalyticsFunnelStep.SIGN_IN_COMPLETED),
                )
            }
            // An open name edit for the same Person is kept: no reload, and the renewal flags are
            // cleared only if a renewal just finished.
            if (
                state.value.profile?.person?.id == person &&
                state.value.editing
            ) {
                withContext(Dispatchers.IO) {
                    rebindWhileEditingName(person)
                }
                if (pending != null && !pending.needsAuthentication) {
                    mutableState.value = state.value.copy(
                        canAuthenticate = false,
                        pendingRenewal = false,
                    )
                }
                return@work
            }
            loadProfile(person)
        }
    }

    private suspend fun rebindBeforeRenewal(person: String) {
        local.rebind(person)
    }

    private fun rebindWhileEditingName(person: String) {
        local.rebind(person)
    }

    /** Reloads the profile, keeping an open name edit for the same person. */
    private suspend fun loadProfile(person: String) {
        // The new profile must be for the requested Person, or IdentityConflict is thrown.
        val profile = request(person) { current ->
            fetchProfile(person, current)
        }
        if (profile.person.id != person) throw IdentityConflict()
        val previous = state.value
        // An edit in progress for the same Person keeps its draft and only takes the new profile.
        // Any other case starts a new state, which drops errors, notices and open steps.
        mutableState.value = if (
            previous.profile?.person?.id == person &&
            previous.editing
        ) {
            previous.copy(
                profile = profile,
                canAuthenticate = false,
                pendingRenewal = false,
            )
        } else {
            IdentitySettingsState(profile = profile, personId = person)
        }
    }

    /**
     * Runs inside request on the IO dispatcher, rebinding local storage to the Person before the
     * profile call.
     */
    private suspend fun fetchProfile(person: String, token: String): PersonProfile {
        local.rebind(person)
        return checkNotNull(api).profile(token, person)
    }

    /** Signs in again, restarting a pending renewal of the same person. */
    fun authenticate(method: SignInMethod, activity: Activity) {
        val current = state.value
        // Available only while the state asks for re-authentication, which is set after revocation
        // and in similar resets.
        if (current.busy || !current.canAuthenticate) return
        val person = current.personId ?: return
        session.action(
            "identitySettings.signIn",
            "method" to method.name,
        )
        work {
            withContext(Dispatchers.IO) {
                rebindBeforeSignIn(person)
            }
            if (revocationPending(person)) return@work
            val provisional = checkNotNull(signIn)
            // An existing provisional sign-in is restarted only if it renews this Person; one for
            // another Person stops with an error, and no sign-in at all starts a new renewal.
            val previous = provisional.state()
            val pending = if (previous != null) {
                if (previous.renewingPersonId != person) {
                    error("Resolve the original sign-in first.")
                }
                provisional.restart(previous.id)
            } else {
                provisional.beginRenewal(person)
            }
            // The started event is sent only for a new renewal, not for a restart.
            if (previous == null) {
                telemetry.analytics(
                    AnalyticsEvent.Funnel(AnalyticsFunnelStep.SIGN_IN_STARTED),
                )
            }
            // Set before the browser opens, so if login fails the cancel action is still
            // available, because cancelAuthentication needs pendingRenewal.
            mutableState.value = state.value.copy(pendingRenewal = true)
            val result = checkNotNull(browser).login(
                activity,
                method,
                pending.challenge.nonce,
                true,
            )
            // The login result is handed back to the same pending sign-in and challenge before the
            // session is renewed with it.
            provisional.receive(pending.id, pending.challenge.id, result)
            withContext(Dispatchers.IO) {
                rebindBeforeRenewingSession(person)
            }
            provisional.renewSession(pending.id, checkNotNull(active))
            telemetry.analytics(
                AnalyticsEvent.Funnel(AnalyticsFunnelStep.SIGN_IN_COMPLETED),
            )
            loadProfile(person)
        }
    }

    private suspend fun rebindBeforeSignIn(person: String) {
        local.rebind(person)
    }

    private suspend fun rebindBeforeRenewingSession(person: String) {
        local.rebind(person)
    }

    fun cancelAuthentication() {
        val current = state.value
        // Cancels only while a renewal is shown for a known Person.
        if (current.busy || !current.pendingRenewal) return
        val person = current.personId ?: return
        session.action("identitySettings.signIn.cancel")
        work {
            withContext(Dispatchers.IO) {
                rebindBeforeCancellingSignIn(person)
            }
            val provisional = checkNotNull(signIn)
            val pending = provisional.state()
            // With no provisional sign-in left, only the flag is cleared; one for another Person
            // raises IdentityConflict.
            if (pending != null) {
                if (pending.renewingPersonId != person) throw IdentityConflict()
                provisional.cancel(pending.id)
                telemetry.analytics(
                    AnalyticsEvent.Funnel(AnalyticsFunnelStep.SIGN_IN_CANCELLED),
                )
            }
            mutableState.value = state.value.copy(pendingRenewal = false)
        }
    }

    private suspend fun rebindBeforeCancellingSignIn(person: String) {
        local.rebind(person)
    }

    fun editName() {
        val current = state.value
        // Editing is blocked by open link, unlink or revocation steps, but not by
        // re-authentication or a sign-out review.
        if (
            current.busy ||
            current.linking ||
            current.unlinking != null ||
            current.revocation != RevocationStep.None ||
            current.profile == null
        ) return
        session.action("identitySettings.name.edit")
        // The draft starts from the current display name.
        mutableState.value = current.copy(
            editing = true,
            draftName = current.profile.person.displayName,
            error = null,
        )
    }

    /**
     * Typing is ignored while busy or when no edit is open.
     */
    fun setName(value: String) {
        if (state.value.busy || !state.value.editing) return
        mutableState.value = state.value.copy(draftName = value)
    }

    /**
     * Closes the edit and clears the draft, with no server call.
     */
    fun cancelName() {
        if (state.value.busy || !state.value.editing) return
        session.action("identitySettings.name.cancel")
        mutableState.value = state.value.copy(
            editing = false,
            draftName = "",
            error = null,
        )
    }

    /** Sends only a non-blank name and replaces the Person with the server's accepted value. */
    fun saveName() {
        val current = state.value
        if (current.busy || !current.editing || current.profile == null) return
        // The limit is 256 bytes of the trimmed name's default-charset (UTF-8) encoding, not
        // characters: 100 characters of 3 bytes each make 300 bytes and are rejected. An empty
        // name gets the same message.
        val name = current.draftName.trim()
        if (name.isEmpty() || name.toByteArray().size > 256) {
            mutableState.value = current.copy(error = "Enter a shorter display name.")
            return
        }
        session.action("identitySettings.name.save")
        work {
            // Uses the state captured before work started, so the profile written afterwards is
            // built from that snapshot with the server's returned Person.
            val person = current.profile.person.id
            val renamed = request(
                person,
            ) { token ->
                sendDisplayName(current, name, token)
            }
            if (renamed.id != current.profile.person.id) throw IdentityConflict()
            mutableState.value = state.value.copy(
                profile = current.profile.copy(person = renamed),
                editing = false,
                draftName = "",
            )
        }
    }

    /**
     * Rebinds local storage to the profile's Person, then sends the name under that Person's id.
     */
    private suspend fun sendDisplayName(
        current: IdentitySettingsState,
        name: String,
        token: String,
    ): PersonIdentity {
        local.rebind(checkNotNull(current.profile).person.id)
        return checkNotNull(api).displayName(token, checkNotNull(current.profile).person.id, name)
    }

    /**
     * Runs on the IO dispatcher and checks the Person both before and after action, so a result is
     * thrown away, by an exception, if the session switched Person or the Person was deleted
     * meanwhile. A null foreground token throws IllegalStateException.
     */
    private suspend fun <T> request(person: String, action: suspend (String) -> T): T =
        withContext(Dispatchers.IO) {
            requirePerson(person)
            val cloud = checkNotNull(active)
            val token = checkNotNull(
                cloud.tokenFor(
                    CloudUse.ForegroundAction,
                    person,
                ),
            )
            val result = try {
                action(token)
            } catch (required: SignInRequired) {
                cloud.accessRejected(token, person)
                throw required
            } catch (conflict: IdentityConflict) {
                cloud.accessRejected(token, person)
                throw SignInRequired()
            }
            requirePerson(person)
            result
        }

    /**
     * A session for another Person gives IdentityConflict. A Person denied in local storage, or
     * marked deleted by the cloud state, gives PersonDeleted, which work turns into the
     * deleted-Person local-only state.
     */
    internal suspend fun requirePerson(person: String) {
        val cloud = checkNotNull(active)
        if (cloud.personId() != person) throw IdentityConflict()
        if (
            local.store.cloudPersonDenied(person) ||
            cloud.state(person) == AuthorizationState.PersonDeleted
        ) {
            throw PersonDeleted()
        }
    }

    /**
     * Checks the Person again right before signing out, passing the loss confirmation from the
     * state captured when the user confirmed; afterwards the screen is local-only.
     */
    private suspend fun continueSignOutBody(
        review: SignOutReview,
        reviewed: IdentitySettingsState,
    ) {
        requirePerson(review.cloud.personId)
        checkNotNull(lifecycle).signOut(review.cloud.personId, reviewed.confirmSignOutLoss)
        mutableState.value = IdentitySettingsState(localOnly = true)
    }

    /** Reviews the cloud work on this device before signing out. */
    fun openSignOut() {
        val current = state.value
        val person = current.personId ?: return
        // Needs a known Person and a lifecycle, with no busy action, edit, link or unlink step, or
        // review already open.
        if (
            current.busy ||
            current.editing ||
            current.linking ||
            current.unlinking != null ||
            current.signOut != null ||
            lifecycle == null
        ) return
        session.action("identitySettings.signOut.open")
        work {
            requirePerson(person)
            // The state is captured before the review call, and the review is stored with the loss
            // confirmation reset, so every new review asks again.
            val reviewed = state.value
            val review = lifecycle.reviewSignOut(person)
            mutableState.value = reviewed.copy(
                signOut = SignOutReview(review),
                confirmSignOutLoss = false,
            )
        }
    }

    /**
     * Compares by reference, so only the review on screen can be cancelled.
     */
    fun cancelSignOut(review: SignOutReview) {
        if (state.value.busy || state.value.signOut !== review) return
        session.action("identitySettings.signOut.cancel")
        mutableState.value = state.value.copy(
            error = null,
            signOut = null,
            confirmSignOutLoss = false,
        )
    }

    fun continueSignOut(review: SignOutReview) {
        val current = state.value
        if (current.busy || current.signOut !== review || lifecycle == null) return
        // Takes two presses when the review reports unsynchronized work: the first only sets
        // confirmSignOutLoss, and the second signs out.
        if (review.cloud.hasUnsynchronizedWork && !current.confirmSignOutLoss) {
            session.action("identitySettings.signOut.reviewLoss")
            mutableState.value = current.copy(error = null, confirmSignOutLoss = true)
            return
        }
        session.action("identitySettings.signOut.confirm")
        // duringSignOut lets work run even though the sign-out review is still open.
        work(duringSignOut = true) {
            continueSignOutBody(review, current)
        }
    }
}
