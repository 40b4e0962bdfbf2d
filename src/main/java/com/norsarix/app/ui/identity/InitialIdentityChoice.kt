package com.norsarix.app.ui.identity

import android.app.Activity
import com.norsarix.identity.BrowserAuthentication
import com.norsarix.identity.IdentityConflict
import com.norsarix.identity.IdentityLinkOffer
import com.norsarix.identity.ProvisionalSignIn
import com.norsarix.identity.SignInMethod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class InitialIdentityChoice(
    private val signIn: ProvisionalSignIn,
    private val browser: BrowserAuthentication,
) {

    private val mutableState = MutableStateFlow<InitialIdentityChoiceState?>(null)

    val state = mutableState.asStateFlow()

    fun close() {
        mutableState.value = null
    }

    suspend fun open(attemptId: String): Boolean {
        // Cleared before suspending, so checks against the previous offer fail while the new offer
        // loads.
        mutableState.value = null
        val offer = signIn.linkOffer(attemptId) ?: run {
            mutableState.value = null
            return false
        }
        mutableState.value = InitialIdentityChoiceState(
            offer = offer,
            pending = signIn.state()?.linking == true,
        )
        return true
    }

    fun warn(offer: IdentityLinkOffer) {
        val current = state.value ?: return
        // Offers are compared by identity, so an offer object from an earlier open is ignored, and
        // no warning is raised while a link is pending.
        if (current.offer === offer && !current.pending && current.warning == null) {
            mutableState.value = current.copy(warning = SeparatePersonReview(offer))
        }
    }

    fun back(review: SeparatePersonReview) {
        val current = state.value ?: return
        if (current.warning === review) {
            mutableState.value = current.copy(warning = null)
        }
    }

    suspend fun decline(review: SeparatePersonReview): Boolean {
        // Only the review currently shown can decline.
        if (state.value?.warning !== review) return false
        signIn.declineLink(review.offer)
        mutableState.value = null
        return true
    }

    suspend fun link(
        offer: IdentityLinkOffer,
        existingMethod: SignInMethod?,
        activity: Activity?,
    ): Boolean {
        if (state.value?.offer !== offer) return false
        // Linking is refused while the separate-person warning is shown.
        if (state.value?.warning != null) return false
        // Throws before any link is started if the subject has no authentication method.
        val method = offer.identity.subject
            .authenticationMethod()
            ?: throw IdentityConflict()
        try {
            val authentication = signIn.startLink(offer)
            // Both browser logins carry the same challenge nonce.
            val nonce = authentication.challenge.nonce
            val added = browser.login(
                activity = activity,
                method = method,
                nonce = nonce,
                allowAccountCreation = false,
            )
            val existing = browser.login(
                activity = activity,
                method = existingMethod,
                nonce = nonce,
                allowAccountCreation = false,
            )
            signIn.completeLink(authentication, added, existing)
        } catch (error: Throwable) {
            // Refresh the shown state before passing the failure on.
            open(offer.attemptId)
            throw error
        }
        // Reloads the offer; true is returned even if none comes back.
        open(offer.attemptId)
        return true
    }

    suspend fun resume(offer: IdentityLinkOffer): Boolean {
        // Only a pending link can be resumed.
        if (state.value?.offer !== offer || state.value?.pending != true) return false
        try {
            signIn.resumeLink(offer.attemptId)
        } catch (error: Throwable) {
            open(offer.attemptId)
            throw error
        }
        open(offer.attemptId)
        return true
    }
}
