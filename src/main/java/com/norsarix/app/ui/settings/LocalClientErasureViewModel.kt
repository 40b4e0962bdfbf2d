/*
 * Drives the settings flow for erasing this Client's local data as a small state machine published
 * through one StateFlow. opened checks whether a review can be produced, open loads the review
 * shown for confirmation, and cancel or confirm act only on that exact review object. confirm
 * begins erasure in a non-cancellable block, decides whether it committed, then hands off to the
 * erasure launcher; resume retries that handoff. Each entry point returns early while busy, and
 * every store review or erasure call goes through locally.
 */
package com.norsarix.app.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.data.repository.LocalInventories
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.identity.LocalClientErasureHandoff
import com.norsarix.app.session.session
import com.norsarix.identity.CloudSession
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.storage.beginLocalClientErasure
import com.norsarix.storage.localClientExitReview
import com.norsarix.storage.pendingLocalClientErasure
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class LocalClientErasureViewModel(private val local: LocalInventories, private val active: CloudSession, private val signIn: ProvisionalSignIn, private val context: Context) : ViewModel() {
    /** Runs [action] without a pending sign-in and with the session restricted to local-only work. */
    private suspend fun <T> locally(action: () -> T) =
        signIn.withoutPendingSignIn { active.withLocalOnly { action() } }
    /**
     * Hilt builds the view model through this constructor, taking the session and pending sign-in
     * from CloudIdentity; the primary constructor takes them as separate arguments.
     */
    @Inject constructor(local: LocalInventories, identity: CloudIdentity, @ApplicationContext context: Context) : this(local, identity.session, identity.pendingSignIn, context)

    private val mutableState = MutableStateFlow(LocalClientErasureState())
    val state = mutableState.asStateFlow()

    fun opened() {
        // Skips the check while one is already running, once a review is shown, or after erasure
        // has committed.
        if (state.value.busy || state.value.review != null || state.value.committed) return
        mutableState.value = state.value.copy(busy = true)
        viewModelScope.launch {
            try {
                // Erasure is only offered when a review of this Client can be produced.
                locally { local.store.localClientExitReview() }
                // The review itself is discarded; only its success matters. A fresh state also
                // clears any earlier error.
                mutableState.value = LocalClientErasureState(available = true)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not turn a cancelled
                // scope into a normal state update.
                throw error
            } catch (_: Exception) {
                // Any failure restores the default state instead of showing an error.
                mutableState.value = LocalClientErasureState()
            }
        }
    }

    fun open() {
        val current = state.value
        if (!current.available || current.busy || current.review != null || current.committed) return
        session.action("settings.eraseClient.open")
        mutableState.value = current.copy(busy = true)
        viewModelScope.launch {
            try {
                val review = locally { local.store.localClientExitReview() }
                // A new wrapper is created on each open. cancel and confirm compare by identity
                // (!==), so a review left over from an earlier open is ignored.
                mutableState.value = LocalClientErasureState(available = true, review = LocalClientErasureReview(review))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutableState.value = LocalClientErasureState(available = true, error = "Couldn't review this Client. Check your sign-in and any pending cloud changes, then try again.")
            }
        }
    }

    fun cancel(review: LocalClientErasureReview) {
        if (state.value.busy || state.value.review !== review || state.value.committed) return
        session.action("settings.eraseClient.cancel")
        mutableState.value = LocalClientErasureState(available = true)
    }

    fun confirm(review: LocalClientErasureReview) {
        if (state.value.busy || state.value.review !== review || state.value.committed) return
        session.action("settings.eraseClient.confirm")
        mutableState.value = state.value.copy(busy = true)
        viewModelScope.launch {
            // Runs to completion even if the view model scope is cancelled.
            withContext(NonCancellable) {
                var failure: Exception? = null
                try {
                    // The failure is stored rather than thrown so the pending record can be
                    // checked before deciding the outcome.
                    locally { local.store.beginLocalClientErasure(review.local) }
                } catch (error: Exception) {
                    failure = error
                }
                try {
                    // Example: if beginLocalClientErasure throws after writing a pending record
                    // whose review equals review.local, the error is dropped and erasure counts as
                    // committed. If no record exists (null) or it differs, the original error is
                    // rethrown.
                    if (failure != null && withContext(Dispatchers.IO) { local.store.pendingLocalClientErasure()?.review } != review.local) throw failure
                    // A returned commit, or an exception followed by the exact current pending record,
                    // counts as committed.
                    mutableState.value = LocalClientErasureState(busy = true, committed = true)
                    // handoff runs after committed is set, so a launch failure is caught with
                    // committed already true.
                    handoff()
                } catch (_: Exception) {
                    // Once committed, erasure has begun, so the flow keeps committed and leaves
                    // the retry to resume instead of reviewing again.
                    if (state.value.committed) {
                        mutableState.value = LocalClientErasureState(committed = true, error = "Couldn't open erasure. Continue to finish removing this Client's data.")
                        return@withContext
                    }
                    // A failed refresh yields null, which marks erasure unavailable and selects
                    // the second message.
                    val refreshed = try { locally { local.store.localClientExitReview() } } catch (_: Exception) { null }
                    mutableState.value = LocalClientErasureState(
                        available = refreshed != null,
                        review = refreshed?.let(::LocalClientErasureReview),
                        error = if (refreshed != null)
                            "This Client changed or couldn't be erased. Review the current Inventory list before trying again."
                        else "Local erasure is unavailable. Check your sign-in and finish any pending cloud changes.",
                    )
                }
            }
        }
    }

    /**
     * The launch runs on the main dispatcher, starting immediately when already on the main
     * thread.
     */
    private suspend fun handoff() = withContext(Dispatchers.Main.immediate) {
        LocalClientErasureHandoff.launch(context)
    }

    fun resume() {
        // Only retries the handoff after a commit, and not while a previous attempt is in flight.
        if (!state.value.committed || state.value.busy) return
        mutableState.value = state.value.copy(busy = true)
        viewModelScope.launch {
            try { withContext(NonCancellable) { handoff() } }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { val current = state.value; mutableState.value = current.copy(busy = false, error = "Couldn't open erasure. Try again.") }
        }
    }
}
