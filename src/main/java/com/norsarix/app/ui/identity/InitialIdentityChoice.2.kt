package com.norsarix.app.ui.identity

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
import com.norsarix.identity.IdentityLinkOffer
import com.norsarix.identity.SignInMethod

/**
 * Renders one of three screens. A non-null warning shows the separate-Person review. Otherwise
 * pending shows resume plus link options, and neither shows the first-time link offer. Every
 * button is disabled while busy.
 */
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
    // Warning is checked before pending, so the review screen wins even when a link is pending.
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
        // Returning here keeps the link and resume buttons off the review screen.
        return
    }
    androidx.compose.material3.Text(
        if (choice.pending) {
            "The link may have completed. Resume to check its result. If fresh verification is needed, use the same two sign-ins."
        } else {
            "This verified email is also used by another sign-in. You can link them to open the same Person's Inventories."
        },
    )
    // The link buttons below stay visible while pending, because resuming may still need fresh
    // verification with the same two sign-ins.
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
    // The chosen method is for verifying this sign-in again, which the text above says comes
    // first.
    OutlinedButton(
        onClick = { onLink(choice.offer, SignInMethod.Google) },
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("identity.choice.google"),
    ) {
        androidx.compose.material3.Text("First use Google")
    }
    OutlinedButton(
        onClick = { onLink(choice.offer, SignInMethod.EmailOtp) },
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("identity.choice.email"),
    ) {
        androidx.compose.material3.Text("First use email code")
    }
    OutlinedButton(
        onClick = { onLink(choice.offer, SignInMethod.EmailPassword) },
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("identity.choice.password"),
    ) {
        androidx.compose.material3.Text("First use email and password")
    }
    // Keeping separate is offered only before any link has started.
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
 * Only the text before the first '|' is used, so "google-oauth2|123" gives Google. A subject
 * without '|' is matched whole. Unknown prefixes give null.
 */
internal fun authenticationMethod(subject: String): SignInMethod? =
    when (subject.substringBefore('|')) {
        "google-oauth2" -> SignInMethod.Google
        "auth0" -> SignInMethod.EmailPassword
        "email" -> SignInMethod.EmailOtp
        else -> null
    }
