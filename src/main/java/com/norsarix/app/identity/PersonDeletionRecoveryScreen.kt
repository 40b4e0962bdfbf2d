/*
 * Shows a full-screen recovery flow for a person-deletion request, plus a fallback shown when that
 * flow cannot open. PersonDeletionRecoveryScreen collects the view model's state and draws
 * everything from it: a headline, a progress bar, an error or notice, and then either the receipt
 * section or the actions for the current phase. Each action button calls a view model method and
 * is disabled while the state is busy. Navigation runs the other way: the view model sets a
 * destination, and an effect forwards it to onNavigate. Saving a receipt goes through a
 * create-document launcher, and a saveable holder carries the pending operation from launch to
 * result.
 */
package com.norsarix.app.identity

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.identity.SignInMethod
import java.util.concurrent.CancellationException

/**
 * Fallback with no view model: it shows fixed text and a single Retry button wired to the caller's
 * callback.
 */
@Composable
fun PersonDeletionRecoveryLaunchFailure(onRetry: () -> Unit) {
    BackHandler(enabled = false) {}
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Deletion request needs attention",
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Recovery couldn't open. This Client stays closed until deletion or " +
                    "cancellation is confirmed.",
            )
            Spacer(Modifier.height(16.dp))
            Button(onClick = onRetry) { Text("Retry") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PersonDeletionRecoveryScreen(
    model: PersonDeletionRecoveryViewModel,
    activity: ComponentActivity,
    onNavigate: (DeletionRecoveryDestination) -> Unit,
) {
    val state by model.state.collectAsState()
    // Holds the operation whose receipt is being saved while the document picker is open. The
    // launcher callback reads it, so it must be set before the launcher is started.
    // rememberSaveable keeps it across recreation of the activity during the picker.
    val savingRequest = rememberSaveable { mutableStateOf<String?>(null) }
    val save = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { uri ->
        val operation = savingRequest.value
        // Cleared before saving, so a later picker result cannot reuse an operation that was
        // already handled.
        savingRequest.value = null
        // A cancelled picker returns a null uri, and a missing operation also means there is
        // nothing to save; in either case no call is made.
        if (uri != null && operation != null) model.saveReceipt(operation, uri)
    }
    BackHandler(enabled = false) {}

    // A failed navigation is reported to the view model; cancellation still propagates.
    LaunchedEffect(state.destination) {
        // The effect is keyed on the destination, so it restarts only when the destination
        // changes; a null destination does nothing.
        state.destination?.let { destination ->
            try {
                onNavigate(destination)
            } catch (error: CancellationException) {
                // Coroutine cancellation on the JVM surfaces as this type. Rethrowing it keeps the
                // effect's cancellation from being reported as a navigation failure.
                throw error
            } catch (e: Exception) {
                // Any other exception from onNavigate is handed to the view model instead of
                // crashing composition.
                model.navigationFailed()
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize().testTag("deletion.recovery")) {
        // IME padding keeps the actions reachable while the keyboard is open.
        Box(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // verticalScroll is applied before padding, so the 24dp inset scrolls together with
            // the content instead of staying fixed.
            Column(
                // Content width is capped at 600dp on wide displays.
                modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The headline depends only on whether a receipt exists, not on the phase.
                Text(
                    if (state.receipt != null) "Deletion has started"
                    else "Deletion request needs attention",
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The progress bar appears while busy; the same flag disables every action below.
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                state.notice?.let { Text(it) }
                // Once a receipt is present, this section replaces all phase-driven content.
                state.receipt?.let { completion ->
                    Text(
                        "This Client's data has been erased. Cleanup of cloud data and services " +
                            "continues.",
                    )
                    // A completion whose receipt is null means the status link is gone. In that
                    // case only an explanation is shown, and no save controls appear.
                    if (completion.receipt != null) {
                        Text(
                            "Save your private status link to check progress. It needs no sign-in " +
                                "and cannot be recovered after you leave.",
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The status-link controls receive the saving holder and the launcher
                            // so that a save started from them returns through the callback above.
                            PersonDeletionRecoveryStatusLinks(
                                model = model,
                                savingRequest = savingRequest,
                                completion = completion,
                                save = save,
                                state = state,
                            )
                        }
                    } else {
                        Text("The private status link was lost and cannot be recovered.")
                    }
                    // This is the only action in the receipt section, so acknowledging the receipt
                    // is the sole way forward from it.
                    Button(
                        onClick = model::acknowledgeReceipt,
                        enabled = !state.busy,
                    ) { Text("Done") }
                    // Returns from the Column lambda, which skips the phase text, phase actions
                    // and sign-in choices while a receipt is shown.
                    return@Column
                }
                Text(
                    "This Client stays closed until deletion is accepted or cancellation is " +
                        "confirmed.",
                )
                // Every phase maps to its own set of actions. With no progress, the only content
                // is a disabled explanatory button, and even that is hidden while busy, leaving
                // just the progress bar.
                when (state.progress?.phase) {
                    null -> if (!state.busy) {
                        // Disabled permanently, so requestDeletion is never invoked from this
                        // screen; the button only carries the explanation.
                        Button(onClick = model::requestDeletion, enabled = false) {
                            Text("Deletion cannot start from this Client")
                        }
                    }
                    // A prepared request exists locally but was never sent. The user can send it
                    // or discard it.
                    ClientPersonDeletionPhase.Prepared -> {
                        Text("Your confirmed request has been saved but has not been sent.")
                        Button(
                            onClick = model::submitSavedRequest,
                            enabled = !state.busy,
                        ) { Text("Send Request") }
                        OutlinedButton(
                            onClick = model::discardSavedRequest,
                            enabled = !state.busy,
                        ) { Text("Discard and Return") }
                    }
                    // Offers two status calls: a plain refresh and a retry of the status check.
                    ClientPersonDeletionPhase.Pending -> {
                        Button(
                            onClick = model::refreshStatus,
                            enabled = !state.busy,
                        ) { Text("Refresh Status") }
                        OutlinedButton(
                            onClick = model::retryStatus,
                            enabled = !state.busy,
                        ) { Text("Retry Status Check") }
                    }
                    // With cancellation already requested, the only action offered is retrying it.
                    ClientPersonDeletionPhase.Cancelling -> {
                        Text("Cancellation has been requested. Inventor will only retry cancellation.")
                        Button(
                            onClick = model::retryCancellation,
                            enabled = !state.busy,
                        ) { Text("Retry Cancellation") }
                    }
                    // Shown when the saved request cannot be used. Confirming cancellation is the
                    // offered way to reopen the Client.
                    ClientPersonDeletionPhase.CancellationRequired -> {
                        Text(
                            "The saved request is unavailable. Confirm cancellation to reopen " +
                                "this Client.",
                        )
                        Button(
                            onClick = model::confirmCancellation,
                            enabled = !state.busy,
                        ) { Text("Confirm Cancellation") }
                    }
                    // Accepted and Cancelled are end states, each with one button that leaves or
                    // restarts the flow.
                    ClientPersonDeletionPhase.Accepted -> Button(
                        onClick = model::finishRecovery,
                        enabled = !state.busy,
                    ) { Text("Continue") }
                    ClientPersonDeletionPhase.Cancelled -> Button(
                        onClick = model::restartRecovery,
                        enabled = !state.busy,
                    ) { Text("Start Again") }
                }
                // Sign-in choices for cancellation appear only when the view model offers them.
                if (state.cancellationSignInAvailable) {
                    // Shown alongside the phase actions whenever the view model flags it,
                    // regardless of which phase is active.
                    Text(
                        "If the saved sign-in cannot cancel, sign in again with the identity " +
                            "that requested deletion.",
                    )
                    // All three sign-in buttons pass the activity through to the view model along
                    // with a different SignInMethod, and all share the busy guard.
                    OutlinedButton(
                        onClick = { model.authenticateCancellation(activity, SignInMethod.Google) },
                        enabled = !state.busy,
                    ) { Text("Continue with Google") }
                    OutlinedButton(
                        onClick = {
                            model.authenticateCancellation(activity, SignInMethod.EmailOtp)
                        },
                        enabled = !state.busy,
                    ) { Text("Continue with email code") }
                    OutlinedButton(
                        onClick = {
                            model.authenticateCancellation(activity, SignInMethod.EmailPassword)
                        },
                        enabled = !state.busy,
                    ) { Text("Sign in with password") }
                }
            }
        }
    }
}
