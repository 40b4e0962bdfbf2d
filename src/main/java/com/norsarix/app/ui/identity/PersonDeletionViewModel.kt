/*
 * Runs a step-by-step person deletion flow for one screen. open checks for unfinished client
 * cleanup, authenticate fetches a review, the two confirm calls move through CloudLoss and then
 * DeviceLoss, and confirmDevice prepares the deletion before handing off to recovery. Every
 * asynchronous step goes through work, which marks the state busy, runs one coroutine and turns
 * failures into a recovery or re-authentication step. A generation counter, bumped by open and
 * cancel, lets results and errors from abandoned runs be dropped.
 */
package com.norsarix.app.ui.identity

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.identity.ClientPersonDeletion
import com.norsarix.app.identity.ClientPersonDeletionPhase
import com.norsarix.app.identity.CloudIdentity
import com.norsarix.app.identity.PersonDeletionConfirmation
import com.norsarix.app.identity.PersonDeletionConfirmationReview
import com.norsarix.app.identity.RemotePersonDeletionRecoveryRequired
import com.norsarix.identity.PersonDeleted
import com.norsarix.identity.SignInMethod
import dagger.Lazy
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The private constructor takes providers rather than instances, so building the view model
 * resolves no dependency until a method first needs one.
 */
@HiltViewModel
class PersonDeletionViewModel private constructor(
    confirmationProvider: () -> PersonDeletionConfirmation,
    deletionProvider: () -> ClientPersonDeletion,
) : ViewModel() {
    /**
     * Wraps ready-made instances in constant providers.
     */
    constructor(
        confirmation: PersonDeletionConfirmation,
        deletion: ClientPersonDeletion,
    ) : this({ confirmation }, { deletion })

    /**
     * Neither Lazy is resolved here. Dagger's Lazy returns one instance per binding, so the
     * confirmation built below shares its ClientPersonDeletion with the deletion field.
     */
    @Inject constructor(
        deletion: Lazy<ClientPersonDeletion>,
        identity: Lazy<CloudIdentity>,
    ) : this({
        val cloud = identity.get()
        PersonDeletionConfirmation(
            deletion.get(), cloud.session, cloud.api, cloud.authentication,
        )
    }, { deletion.get() })

    /**
     * by lazy runs each provider once, on first read.
     */
    private val confirmation by lazy(confirmationProvider)
    private val deletion by lazy(deletionProvider)
    private var job: Job? = null
    /**
     * Bumped by open and cancel. Coroutines compare their captured copy with it and drop any
     * effect from an earlier run: open sets 1, cancel sets 2, and a late failure from run 1 leaves
     * the state alone.
     */
    private var generation = 0
    /**
     * Holds the person id from RemotePersonDeletionRecoveryRequired until retryRecovery records
     * it.
     */
    private var remoteDeletionToRecord: String? = null
    private val mutableState = MutableStateFlow(PersonDeletionConfirmationState())
    val state: StateFlow<PersonDeletionConfirmationState> = mutableState.asStateFlow()

    fun open(personId: String) {
        // A repeated open for the same person is ignored, so an in-flight run is not restarted.
        if (state.value.closed || state.value.personId == personId) return
        job?.cancel()
        generation++
        mutableState.value = PersonDeletionConfirmationState(personId)
        work { if (needsRecovery()) recoverClient() }
    }

    /**
     * A null phase or Cancelled means no client cleanup is pending.
     */
    private suspend fun needsRecovery(): Boolean =
        deletion.recover()?.phase.let { it != null && it != ClientPersonDeletionPhase.Cancelled }

    private fun recoverClient() {
        mutableState.value = state.value.copy(
            step = PersonDeletionStep.Recovery, review = null, openRecovery = true,
        )
    }

    /**
     * Rejects a call while busy, so overlapping actions are dropped silently rather than queued.
     */
    private fun work(action: suspend () -> Unit) {
        if (state.value.busy) return
        val current = generation
        mutableState.value = state.value.copy(busy = true, error = null)
        job = viewModelScope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Rethrowing keeps a cancelled job from being reported as a failure, and finally
                // still runs.
                throw cancelled
            } catch (failure: Exception) {
                // A failure from a superseded run must not overwrite the newer state.
                if (current != generation) return@launch
                // The remote deletion happened but cleanup did not start, so the id is kept for
                // retryRecovery and openRecovery stays false.
                if (failure is RemotePersonDeletionRecoveryRequired) {
                    remoteDeletionToRecord = failure.personId
                    mutableState.value = state.value.copy(
                        step = PersonDeletionStep.Recovery,
                        review = null,
                        error = "This Person was deleted. Cloud cleanup couldn't start. " +
                            "Retry before using this Client.",
                        openRecovery = false,
                        remoteDeleted = true,
                    )
                    return@launch
                }
                // The person is already gone remotely, so the flow goes straight to recovery.
                if (failure is PersonDeleted) {
                    mutableState.value = state.value.copy(remoteDeleted = true)
                    recoverClient()
                    return@launch
                }
                // Assume cleanup is pending when its progress can't be read.
                val pending = try { needsRecovery() } catch (expected: CancellationException) {
                    throw expected
                } catch (ignored: Exception) {
                    true
                }
                // needsRecovery suspends, so the generation may have changed meanwhile.
                if (current != generation) return@launch
                if (pending) {
                    recoverClient()
                } else {
                    mutableState.value = state.value.copy(
                        step = PersonDeletionStep.Authenticate,
                        review = null,
                        error = "Couldn't prepare deletion. Your data or sign-in may " +
                            "have changed. Verify your sign-in and review again.",
                    )
                }
            } finally {
                // Stale runs leave busy alone because open or cancel already replaced the state.
                if (current == generation) mutableState.value = state.value.copy(busy = false)
            }
        }
    }

    /**
     * Only valid at the Authenticate step with a person set. The review result is applied only if
     * no open or cancel happened during sign-in.
     */
    fun authenticate(method: SignInMethod, activity: Activity) {
        if (state.value.step != PersonDeletionStep.Authenticate) return
        val person = state.value.personId ?: return
        val current = generation
        work {
            val review = confirmation.review(person, method, activity)
            if (current == generation) {
                mutableState.value = state.value.copy(
                    step = PersonDeletionStep.CloudLoss,
                    review = review,
                )
            }
        }
    }

    /**
     * The review is compared by reference, so a review object from an earlier pass cannot confirm
     * the current one.
     */
    fun confirmCloud(review: PersonDeletionConfirmationReview) {
        if (state.value.busy || state.value.step != PersonDeletionStep.CloudLoss ||
            state.value.review !== review) return
        mutableState.value = state.value.copy(step = PersonDeletionStep.DeviceLoss)
    }

    fun confirmDevice(review: PersonDeletionConfirmationReview) {
        if (state.value.busy || state.value.step != PersonDeletionStep.DeviceLoss ||
            state.value.review !== review) return
        // The step leaves DeviceLoss before work starts, so a second confirmDevice fails the step
        // check.
        mutableState.value = state.value.copy(step = PersonDeletionStep.Recovery, review = null)
        work {
            confirmation.prepare(review)
            recoverClient()
        }
    }

    /**
     * Refuses while busy, so an action in flight is never cut off here, and reports whether the
     * reset happened.
     */
    fun cancel(): Boolean {
        if (state.value.busy || state.value.closed) return false
        job?.cancel()
        generation++
        mutableState.value = PersonDeletionConfirmationState()
        return true
    }

    /**
     * Clears openRecovery so the screen does not retry navigation by itself.
     */
    fun navigationFailed() {
        mutableState.value = state.value.copy(
            error = "Recovery couldn't open. Try again.",
            openRecovery = false,
        )
    }

    /**
     * Without a pending remote record, it only reopens recovery. Otherwise it records first.
     */
    fun retryRecovery() {
        if (!state.value.closed || state.value.busy) return
        val person = remoteDeletionToRecord
        if (person == null) {
            recoverClient()
        } else {
            work {
                deletion.recordRemoteDeletion(person)
                // Cleared only after recordRemoteDeletion returns, so a failed record keeps the id
                // for the next retry.
                remoteDeletionToRecord = null
                recoverClient()
            }
        }
    }
}
