/*
 * Draws the first-run sign-in screen as one scrolling column, with content picked by state.step.
 * The IdentityChoice step stops early and hands off to InitialIdentityChoiceContent, using a
 * choice state collected separately from the view model. Every other step shares a heading, a
 * subtitle, an error line and a progress bar, then adds its own buttons. Each user action calls a
 * view model method, and state.busy disables most controls while work runs.
 */
package com.norsarix.app.ui.identity

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norsarix.app.data.model.Inventory
import com.norsarix.identity.SignInMethod

/**
 * The caller supplies emailFocus, so it decides when the email field takes focus. The context is
 * passed through context.activity() to the sign-in calls that need it.
 */
@Composable
internal fun FirstScreenBody(
    state: FirstScreenState,
    model: FirstScreenViewModel,
    context: Context,
    emailFocus: FocusRequester
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // return@Column at the end of this branch skips the shared heading and step content below,
        // so only the choice UI, error, progress and cancel appear.
        if (state.step == FirstScreenStep.IdentityChoice) {
            // If the collected choice is null, the choice content is left out, but the error,
            // progress bar and Cancel below still show.
            val choice = model.identityChoice.state.collectAsState().value
            if (choice != null) {
                // The back handler is registered only while the choice carries a warning. System
                // back then calls backFromSeparate with that warning instead of leaving the
                // screen. It is disabled while busy.
                choice.warning?.let { w ->
                    BackHandler(enabled = !state.busy) { model.backFromSeparate(w) }
                }
                InitialIdentityChoiceContent(
                    choice = choice,
                    busy = state.busy,
                    onLink = { offer, method -> model.linkIdentity(offer, method, context.activity()) },
                    onResume = remember(model) { model::resumeLink },
                    onWarn = remember(model) { model::warnSeparate },
                    onBack = remember(model) { model::backFromSeparate },
                    onDecline = remember(model) { model::confirmSeparate }
                )
            }
            // These repeat the shared error and progress rows below, because the early return
            // means those rows are never reached for this step.
            state.error?.let { Text(it, Modifier.testTag("first.error"), color = MaterialTheme.colorScheme.error) }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.canCancel) TextButton(
                onClick = remember(model) { model::cancel }, enabled = !state.busy,
                modifier = Modifier.fillMaxWidth().testTag("first.cancel")) { Text("Cancel") }
            return@Column
        }
        // The initial step, and any other step not listed, falls through to the default heading.
        Text(
            when (state.step) { FirstScreenStep.LocalReview -> "Review local Inventories"; FirstScreenStep.Recovery -> "Finish signing in"; FirstScreenStep.Email -> "Continue with email code"; else -> "Your Inventory starts here." },
            style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() }
        )
        Text(
            when (state.step) {
                FirstScreenStep.LocalReview -> "Work appeared on this device while sign-in was pending. Choose an Inventory to review before connecting. Your other local work stays on this device."
                FirstScreenStep.Recovery -> "Your sign-in is retained. Resume it to finish opening your Inventories."
                FirstScreenStep.Email -> "Continue to a secure page to receive a one-time email code."
                else -> "Sign in to identify items from photos with AI and use your Inventories across devices."
            }
        )
        state.error?.let { Text(it, Modifier.testTag("first.error"), color = MaterialTheme.colorScheme.error) }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.step == FirstScreenStep.Recovery) {
            Button(onClick = remember(model) { model::retry }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().testTag("first.retry")) { Text("Resume sign-in") }
        }
        if (state.step == FirstScreenStep.LocalReview) {
            // Sign-in actions appear here only when authentication is both needed and possible.
            // While needsAuthentication is true, the review buttons stay disabled, so the user has
            // to sign in before reviewing.
            if (state.needsAuthentication && state.canAuthenticate) SignInActions(model, state)
            // Each local inventory gets its own button, with a test tag of "first.review."
            // followed by its id.
            state.localInventories.forEach { inventory ->
                Button(onClick = { model.reviewInventory(inventory.id) }, enabled = !state.busy && !state.needsAuthentication, modifier = Modifier.fillMaxWidth().testTag("first.review.${inventory.id}")) { InventoryReviewLabel(inventory) }
            }
            OutlinedButton(onClick = remember(model) { model::openLocalWork }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().testTag("first.local.open")) { Text("Open local Inventories instead") }
            if (state.canCancel) TextButton(onClick = remember(model) { model::cancel }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().testTag("first.cancel")) { Text("Cancel") }
        } else if (state.step == FirstScreenStep.Email) {
            OutlinedTextField(
                value = state.email, onValueChange = remember(model) { model::setEmail }, enabled = !state.busy, singleLine = true,
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { model.authenticate(SignInMethod.EmailOtp, context.activity()) }),
                modifier = Modifier.fillMaxWidth().focusRequester(emailFocus).testTag("first.email.address")
            )
            // The button is enabled only when the email has at least one non-whitespace character
            // and no work is running.
            Button(onClick = { model.authenticate(SignInMethod.EmailOtp, context.activity()) }, enabled = !state.busy && state.email.isNotBlank(), modifier = Modifier.fillMaxWidth().testTag("first.email.open")) { Text("Open email sign-in") }
            TextButton(onClick = remember(model) { model::back }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().testTag("first.back")) { Text("Back") }
        } else {
            // This branch covers Recovery and the initial step, and both show the shared sign-in
            // actions. Recovery then offers Cancel when canCancel is set, while the initial step
            // offers the device-only path through reviewLocal.
            SignInActions(model, state)
            if (state.step == FirstScreenStep.Recovery) {
                if (state.canCancel) TextButton(onClick = remember(model) { model::cancel }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().testTag("first.cancel")) { Text("Cancel") }
            } else TextButton(onClick = remember(model) { model::reviewLocal }, enabled = !state.busy, modifier = Modifier.fillMaxWidth().testTag("first.local")) { Text("Use on this device only") }
        }
    }
}

/**
 * Lays out a review button's content: the inventory name in bold, then small status lines.
 */
@Composable
private fun InventoryReviewLabel(inventory: Inventory) {
    Column(horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(inventory.name, fontWeight = FontWeight.SemiBold)
        // listOfNotNull drops null entries. With one constant entry, the list always holds exactly
        // one line, "Sync on".
        val lines = listOfNotNull(
            "Sync on",
        )
        lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
