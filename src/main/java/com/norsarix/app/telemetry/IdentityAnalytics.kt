/*
 * Sends the sign-in state to telemetry as analytics events while analytics is enabled. start
 * launches one collector in the caller's scope that triggers a one-off session state query, then
 * combines the authorization state, reduced to an analytics category, with the analytics
 * preference and reports each change to a non-null value; the job is kept so later start calls
 * reuse it while active.
 */
package com.norsarix.app.telemetry

import com.norsarix.app.identity.CloudIdentity
import com.norsarix.identity.AuthorizationState
import com.norsarix.identity.CloudSession
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@Singleton
class IdentityAnalytics(
    private val telemetry: ClientTelemetry,
    private val session: CloudSession,
) {
    @Inject constructor(telemetry: ClientTelemetry, identity: CloudIdentity) :
        this(telemetry, identity.session)

    /**
     * Read and written only inside the synchronized start; a finished or cancelled job is replaced
     * on the next call.
     */
    private var observation: Job? = null

    @Synchronized
    fun start(scope: CoroutineScope): Job =
        observation?.takeIf { it.isActive } ?: scope.launch {
            // Query the session state once; failures other than cancellation are ignored.
            launch {
                try {
                    session.state()
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancelling the scope still cancels this child job instead
                    // of being swallowed.
                    throw cancelled
                } catch (_: Exception) {
                }
            }
            val state = session.authorizationState
                .map { current -> current?.analyticsState() }
                .distinctUntilChanged()
            // Disabled analytics yields null, which filterNotNull drops; re-enabling after
            // SIGNED_IN was sent emits SIGNED_IN again, because it differs from the preceding
            // null.
            combine(state, telemetry.preferences.map { it.analytics }.distinctUntilChanged()) {
                current, enabled -> current.takeIf { enabled }
            }
                .distinctUntilChanged()
                .filterNotNull()
                .collect { telemetry.analytics(AnalyticsEvent.SignInState(it)) }
        }.also { observation = it }

    internal fun AuthorizationState.analyticsState(): AnalyticsSignInState = when (this) {
        AuthorizationState.LocalOnly -> AnalyticsSignInState.LOCAL_ONLY
        AuthorizationState.Available,
        AuthorizationState.RefreshRequired,
        AuthorizationState.ProviderUnavailable -> AnalyticsSignInState.SIGNED_IN
        AuthorizationState.SignInRequired,
        AuthorizationState.FreshSignInRequired,
        AuthorizationState.RevocationPending -> AnalyticsSignInState.RENEWAL_REQUIRED
        AuthorizationState.PersonDeleted -> AnalyticsSignInState.PERSON_DELETED
    }
}
