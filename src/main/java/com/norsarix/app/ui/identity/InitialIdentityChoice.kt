/*
 * Drives the choice shown when a sign-in attempt's verified email is also used by another sign-in,
 * letting the user link the two or keep them separate. The controller holds one nullable state in
 * a StateFlow: open loads the offer for an attempt, warn and back toggle a separate-person review,
 * and decline, link and resume call the sign-in service and then close or reload. link runs two
 * browser logins with one shared nonce, this sign-in first and the existing one second. The
 * composable renders that state and reports taps through callbacks.
 */
package com.norsarix.app.ui.identity

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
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

    /**
     * Null means no choice is shown; only this class writes it, and callers read the read-only
     * state below.
     */
    private val mutableState = MutableStateFlow<InitialIdentityChoiceState?>(null)

    val state = mutableState.asStateFlow()

    fun close() {
        mutableState.value = null
    }

    suspend fun open(attemptId: String): Boolean {
        // Clearing first hides the earlier offer while linkOffer suspends, so a stale offer cannot
        // be acted on during a reload.
        mutableState.value = null
        val offer = signIn.linkOffer(attemptId) ?: run {
            mutableState.value = null
            return false
        }
        // pending comes from whether the service reports a link in progress; it switches the UI to
        // resume mode and makes warn do nothing.
        mutableState.value = InitialIdentityChoiceState(
            offer = offer,
            pending = signIn.state()?.linking == true,
        )
        return true
    }

    fun warn(offer: IdentityLinkOffer) {
        val current = state.value ?: return
        // The === check ties the action to the exact offer object shown, so a tap carrying an
        // offer from before a reopen is ignored.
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
        // Only the review currently shown can be confirmed; a null state or another review
        // declines nothing and returns false.
        if (state.value?.warning !== review) return false
        signIn.declineLink(review.offer)
        mutableState.value = null
        return true
    }

    suspend fun link(
        offer: IdentityLinkOffer,
        existingMethod: SignInMethod,
        activity: Activity,
    ): Boolean {
        if (state.value?.offer !== offer) return false
        if (state.value?.warning != null) return false
        // The first login's method comes from the offer's subject prefix; an unrecognised prefix
        // throws IdentityConflict before startLink is called.
        val method = offer.identity.subject
            .authenticationMethod()
            ?: throw IdentityConflict()
        try {
            val authentication = signIn.startLink(offer)
            // Both logins reuse this one nonce, so completeLink gets two results bound to the same
            // link challenge.
            val nonce = authentication.challenge.nonce
            val added = browser.login(
                activity = activity,
                method = method,
                nonce = nonce,
                requestRefresh = false,
            )
            // The existing sign-in is verified second, with the method the user tapped, matching
            // the order the screen text describes.
            val existing = browser.login(
                activity = activity,
                method = existingMethod,
                nonce = nonce,
                requestRefresh = false,
            )
            signIn.completeLink(authentication, added, existing)
        } catch (error: Throwable) {
            // Refresh the shown state before passing the failure on.
            open(offer.attemptId)
            throw error
        }
        // Reloading after success shows the service's current view: if linkOffer now returns null
        // the choice closes, otherwise it reappears with the current pending flag.
        open(offer.attemptId)
        return true
    }

    suspend fun resume(offer: IdentityLinkOffer): Boolean {
        // Resume applies only to the shown offer while pending is true; with no state both checks
        // fail and false returns.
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

@Composable
internal fun InitialIdentityChoiceContent(
    choice: InitialIdentityChoiceState,
    busy: Boolean,
    onLink: (IdentityLinkOffer, SignInMethod) -> Unit,
    onResume: (IdentityLinkOffer) -> Unit,
    onWarn: (IdentityLinkOffer) -> Unit,
    onBack: (SeparatePersonReview) -> Unit,
    onDecline: (SeparatePersonReview) -> Unit,
) {
    val warning = choice.warning
    // A warning takes precedence over pending, which takes precedence over the default title.
    val title = when {
        warning != null -> "Keep sign-ins separate?"
        choice.pending -> "Finish linking sign-ins"
        else -> "Use your existing Inventor Person?"
    }
    androidx.compose.material3.Text(
        title,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.semantics { heading() },
    )
    if (warning != null) {
        androidx.compose.material3.Text(
            "Your Inventories and AI entitlements will stay separate. This sign-in will create a separate Person.",
        )
        Button(
            onClick = { onDecline(warning) },
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("identity.choice.confirmSeparate"),
        ) {
            androidx.compose.material3.Text("Use separate Person")
        }
        TextButton(
            onClick = { onBack(warning) },
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("identity.choice.back"),
        ) {
            androidx.compose.material3.Text("Back to account choice")
        }
        // Returning here keeps the warning view to its text and two buttons, without the link
        // options.
        return
    }
    androidx.compose.material3.Text(
        if (choice.pending) {
            "The link may have completed. Resume to check its result. If fresh verification is needed, use the same two sign-ins."
        } else {
            "This verified email is also used by another sign-in. You can link them to open the same Person's Inventories."
        },
    )
    // In pending mode the resume button is added, but the link buttons below still show, since
    // fresh verification may be needed.
    if (choice.pending) {
        Button(
            onClick = { onResume(choice.offer) },
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("identity.choice.resume"),
        ) {
            androidx.compose.material3.Text("Resume linking")
        }
    }
    androidx.compose.material3.Text(
        "First verify this sign-in again, then verify the sign-in you already use with Inventor.",
    )
    // The chosen method is for verifying the sign-in you already use, which the text above says
    // comes second.
    OutlinedButton(
        onClick = { onLink(choice.offer, SignInMethod.Google) },
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("identity.choice.google"),
    ) {
        androidx.compose.material3.Text("Then use Google")
    }
    OutlinedButton(
        onClick = { onLink(choice.offer, SignInMethod.EmailOtp) },
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("identity.choice.email"),
    ) {
        androidx.compose.material3.Text("Then use email code")
    }
    OutlinedButton(
        onClick = { onLink(choice.offer, SignInMethod.EmailPassword) },
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("identity.choice.password"),
    ) {
        androidx.compose.material3.Text("Then use email and password")
    }
    // Hidden while pending, matching warn, which makes no change when pending is set.
    if (!choice.pending) {
        TextButton(
            onClick = { onWarn(choice.offer) },
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("identity.choice.separate"),
        ) {
            androidx.compose.material3.Text("Keep separate Inventor Person")
        }
    }
}

/**
 * Only the text before the first '|' is matched: "google-oauth2|123" gives Google, a subject
 * without '|' is matched whole, and any other prefix gives null.
 */
internal fun authenticationMethod(subject: String): SignInMethod? =
    when (subject.substringBefore('|')) {
        "google-oauth2" -> SignInMethod.Google
        "auth0" -> SignInMethod.EmailPassword
        "email" -> SignInMethod.EmailOtp
        else -> null
    }

/**
 * The extension compiles to the same JVM signature as the function above, a single String
 * parameter, so it needs a distinct JVM name.
 */
@JvmName("authenticationMethodOf")
internal fun String.authenticationMethod(): SignInMethod? = authenticationMethod(this)
