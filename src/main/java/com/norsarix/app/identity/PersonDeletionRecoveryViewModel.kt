package com.norsarix.app.identity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.identity.CloudUse
import com.norsarix.identity.SignInMethod
import com.norsarix.identity.SignInRequired
import com.norsarix.storage.Store
import dagger.Lazy
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the closed Client through a stored Person deletion request: sending or discarding it,
 * checking its status, cancelling it, and handing over the receipt once the Client is erased.
 * Deletion and identity are resolved on first use.
 */
@HiltViewModel
class PersonDeletionRecoveryViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val deletion: Lazy<ClientPersonDeletion>,
    private val identity: Lazy<CloudIdentity>,
) : ViewModel() {
    private val receipts = ClientDeletionReceiptHandoff(context)
    private val mutableState = MutableStateFlow(PersonDeletionRecoveryState())
    val state: StateFlow<PersonDeletionRecoveryState> = mutableState.asStateFlow()

    init {
        refresh()
    }

    // One step at a time; calls made while busy are dropped. A refused sign-in offers sign-in
    // choices for cancellation.
    private fun work(step: suspend () -> Unit) {
        if (state.value.busy) return
        mutableState.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                step()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (required: SignInRequired) {
                mutableState.update {
                    it.copy(error = "Sign in again to continue.", cancellationSignInAvailable = true)
                }
            } catch (failure: Exception) {
                mutableState.update { it.copy(error = "Couldn't finish this step. Try again.") }
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    private fun show(progress: ClientPersonDeletionProgress?) =
        mutableState.update { it.copy(progress = progress) }

    private fun reviewId(): String = checkNotNull(state.value.progress).reviewId

    private fun navigate(destination: DeletionRecoveryDestination) =
        mutableState.update { it.copy(destination = destination) }

    /** A receipt waiting for acknowledgement wins over the request's progress. */
    fun refresh() = work {
        val receipt = receipts.pending()
        mutableState.update { it.copy(receipt = receipt) }
        if (receipt == null) show(deletion.get().recover())
    }

    fun requestDeletion() = refresh()

    /** Sends the saved request or checks its status; only after this Client's writers closed. */
    fun resume() = work {
        val reviewId = reviewId()
        if (!LocalClientErasureHandoff.personDeletionDispatchAllowed(context, reviewId)) {
            navigate(DeletionRecoveryDestination.Erasure)
            return@work
        }
        show(deletion.get().resume(reviewId))
    }

    fun submitSavedRequest() = resume()

    fun refreshStatus() = resume()

    fun retryStatus() = resume()

    fun cancel() = work { show(deletion.get().cancel(expectedReviewId = reviewId())) }

    fun discardSavedRequest() = cancel()

    fun retryCancellation() = cancel()

    /** Cancels an admission without a saved request, with the saved sign-in's token. */
    fun confirmCancellation() = work {
        val progress = checkNotNull(state.value.progress)
        val token = identity.get().session.tokenFor(CloudUse.ForegroundAction, progress.personId)
            ?: throw SignInRequired()
        show(deletion.get().cancel(token, progress.reviewId))
    }

    /** Signs in again with the identity that requested deletion and cancels with that token. */
    fun authenticateCancellation(activity: Activity, method: SignInMethod) = work {
        val nonce = Store.id()
        val login = identity.get().authentication.login(activity, method, nonce, false)
        show(deletion.get().cancel(login.accessToken, reviewId()))
        mutableState.update { it.copy(cancellationSignInAvailable = false) }
    }

    /** An accepted deletion continues into the erasure of this Client's data. */
    fun finishRecovery() = work {
        navigate(
            if (LocalClientErasureHandoff.removingClientData(context)) DeletionRecoveryDestination.Erasure
            else DeletionRecoveryDestination.Client,
        )
    }

    fun restartRecovery() = navigate(DeletionRecoveryDestination.Client)

    fun navigationFailed() = mutableState.update {
        it.copy(destination = null, error = "Couldn't open the next screen. Try again.")
    }

    private fun statusLink(): String = checkNotNull(state.value.receipt?.receipt).privateUrl

    fun copyReceipt() = work {
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("Deletion status", statusLink()))
        mutableState.update { it.copy(notice = "Status link copied.") }
    }

    fun openReceipt() = work {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(statusLink())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Writes the status link into the document the user picked for the receipt [requestId]. */
    fun saveReceipt(requestId: String, uri: Uri) = work {
        check(state.value.receipt?.requestId == requestId) { "The receipt changed." }
        checkNotNull(context.contentResolver.openOutputStream(uri)).use {
            it.write(statusLink().toByteArray(Charsets.UTF_8))
        }
        mutableState.update { it.copy(notice = "Status link saved.") }
    }

    /** Releases the receipt once the Client's erasure is complete, then reopens the Client. */
    fun acknowledgeReceipt() = work {
        receipts.acknowledge(checkNotNull(state.value.receipt).requestId)
        mutableState.update { it.copy(receipt = null) }
        navigate(DeletionRecoveryDestination.Client)
    }

    fun continueFromReceipt() = acknowledgeReceipt()
}
