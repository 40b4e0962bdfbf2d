/*
 * Renders the screen for moving one local Inventory into the cloud, with all of its content driven
 * by the view model's state flow. On each recomposition it reads the connection state and an
 * optional identity-choice state. When an identity choice is present, it takes over the body.
 * Otherwise the body shows an explanation chosen from the confirmed, rejected and reviewingDiscard
 * flags and the connection phase, then a set of action buttons whose conditions overlap. Every
 * action calls a view model method with the inventory id, and the buttons are disabled while busy.
 * Once the phase reaches Connected and nothing is busy, the screen closes the session and calls
 * onConnected.
 */
package com.norsarix.app.ui.inventories

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.data.repository.ConnectionChoice
import com.norsarix.app.ui.identity.InitialIdentityChoiceContent
import com.norsarix.identity.SignInMethod
import com.norsarix.sync.ConnectionPhase

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryConnectionScreen(
    viewModel: InventoryConnectionViewModel,
    onConnected: () -> Unit
) {
    // While the state is still null the screen draws nothing at all, so no Scaffold appears and no
    // back handler is registered.
    val state = viewModel.state.collectAsState().value ?: return
    val identityChoice = viewModel.identityChoice
    // choice is null when no identity choice exists or when its state holds null, and that null is
    // what routes the body to the connection branch below.
    val choice = identityChoice?.state?.collectAsState()?.value
    // Cancelling is offered before confirmation or after a rejection, and never while a link is pending.
    val canCancel = (!state.confirmed || state.rejected) && !state.linkPending
    // Walk the context wrapper chain to find the hosting Activity for the sign-in flows.
    val context = LocalContext.current
    // activity stays null if no Activity is found in the chain; the sign-in buttons are then
    // disabled and the link callback quietly does nothing.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
    // Back follows a fixed precedence: an identity warning comes first, then the discard review,
    // and only otherwise the session closes. For example, with a warning showing and
    // reviewingDiscard true, back calls backFromSeparate.
    val back = {
        if (choice?.warning != null) viewModel.backFromSeparate(choice.warning)
        else if (state.reviewingDiscard) viewModel.backFromDiscard(state.inventoryId) else viewModel.close(state.inventoryId)
    }
    // The handler stays enabled while busy, so a system back press during work is consumed and
    // ignored rather than passed to the host.
    BackHandler { if (!state.busy) back() }
    // Keying on both phase and busy re-runs the check whenever either changes, so a Connected
    // phase that arrives while busy is handled once busy clears.
    LaunchedEffect(state.phase, state.busy) {
        if (state.phase == ConnectionPhase.Connected && !state.busy) {
            // The session is closed before navigation, so onConnected runs after the view model
            // has been told this inventory is done.
            viewModel.close(state.inventoryId)
            onConnected()
        }
    }
    // The top bar takes only the horizontal and top safe-drawing insets, while the content
    // receives the full safeDrawing insets through the inner padding.
    Scaffold(
        modifier = Modifier.testTag("connection.screen"),
        topBar = {
            TopAppBar(
                title = { TopBarTitle(state) },
                navigationIcon = {
                    TopBarNavigation(back, state, canCancel)
                },
                windowInsets = WindowInsets.safeDrawing.only(
                    WindowInsetsSides.Horizontal + WindowInsetsSides.Top
                )
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // The inventory name heads both the identity-choice branch and the connection branch.
            Text(state.name, style = MaterialTheme.typography.headlineSmall)
            if (choice != null) {
                // Linking needs a hosting Activity; without one, onLink does nothing and no error
                // is shown.
                InitialIdentityChoiceContent(
                    choice = choice,
                    busy = state.busy,
                    onLink = { offer, method ->
                        activity?.let { viewModel.linkIdentity(state.inventoryId, offer, method, it) }
                    },
                    onResume = { viewModel.resumeLink(state.inventoryId, it) },
                    onWarn = viewModel::reviewSeparate,
                    onBack = viewModel::backFromSeparate,
                    onDecline = { review ->
                        viewModel.confirmSeparate(state.inventoryId, review)
                    }
                )
                // The error text and progress bar are repeated here because this branch returns
                // before the shared ones further down.
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The bottom cancel button is hidden while a separation warning is showing,
                // because that warning is left through its own onBack.
                if (choice.warning == null) {
                    TextButton(
                        onClick = back,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(if (canCancel) "connection.cancel" else "connection.close"),
                        enabled = !state.busy
                    ) {
                        CancelOrCloseText(canCancel)
                    }
                }
                // Returning from the Column lambda skips every connection text and button below,
                // so only the identity-choice content shows.
                return@Column
            }
            // The explanatory text has a fixed precedence: discard review beats a collision, a
            // collision beats an unconfirmed connect, and that beats rejected; only a confirmed,
            // non-rejected state shows the phase status.
            if (state.reviewingDiscard) {
                Text(
                    "Permanently remove this Inventory's local Items, Photos and unfinished " +
                        "Shots from this device, then open your cloud Inventories. " +
                        "This cannot be undone."
                )
                Text(
                    "Your other local Inventories and saved Setups stay on this device."
                )
            } else if (!state.confirmed && state.review?.choice == ConnectionChoice.Collision) {
                Text(
                    "This sign-in already has Inventories in the cloud. Choose what to do with this local Inventory."
                )
                Text(
                    "Onboard local alongside keeps it as a separate cloud Inventory. Your existing cloud Inventories stay separate."
                )
            } else if (!state.confirmed) {
                Text(
                    "Keep this Inventory in the cloud and use it across your devices. Its Items and Photos stay together."
                )
                Text(
                    "Your other Inventories on this device stay local until you choose to connect them."
                )
            } else if (state.rejected) {
                Text(
                    "This sign-in could not be connected. Cancel to choose a sign-in again. Your local Inventory is unchanged."
                )
            } else {
                val status = when (state.phase) {
                    // A null phase has two meanings: while busy the connection is in progress, and
                    // when idle an earlier attempt was interrupted, which matches the "Resume"
                    // label from RetryLabel.
                    null -> if (state.busy) "Connecting this Inventory…" else "A connection was interrupted. Resume to finish with the original Inventory."
                    ConnectionPhase.Offline -> "Connection interrupted. Your work is retained. Retry to finish connecting this Inventory."
                    ConnectionPhase.WaitingForUpdate -> "Update Inventor to finish connecting this Inventory. Your work is retained."
                    ConnectionPhase.WaitingForHistory -> "Some Inventory history is still arriving. Retry to finish connecting."
                    ConnectionPhase.SignInRequired -> "Sign in again with the same identity to finish this connection."
                    ConnectionPhase.PersonDeleted -> "This Person was deleted. This connection cannot continue."
                    ConnectionPhase.LocalWorkChanged -> "Local work changed after your review. Review it again before continuing."
                    ConnectionPhase.Failed -> "Couldn't finish the connection. Your work is retained. Retry to continue."
                    ConnectionPhase.Connected -> "Connected. Opening your Inventory…"
                }
                Text(status)
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.busy) LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("connection.progress")
            )
            // Review-again needs both the flag and a non-null attemptId, and it passes that id to
            // retryReview.
            if (state.canReviewAgain && state.attemptId != null) {
                Button(
                    onClick = { viewModel.retryReview(state.inventoryId, state.attemptId) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("connection.review.retry"),
                    enabled = !state.busy
                ) { ReviewRetryLabel() }
            }
            // The three sign-in methods share the same guards, each requiring an idle state and a
            // found Activity, and the click handlers check the Activity again before calling
            // authenticate.
            if (state.canAuthenticate) {
                Button(
                    onClick = {
                        activity?.let { viewModel.authenticate(state.inventoryId, SignInMethod.Google, it) }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("connection.google"),
                    enabled = !state.busy && activity != null
                ) { GoogleLabel() }
                OutlinedButton(
                    onClick = {
                        activity?.let { viewModel.authenticate(state.inventoryId, SignInMethod.EmailOtp, it) }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("connection.email"),
                    enabled = !state.busy && activity != null
                ) { EmailLabel() }
                OutlinedButton(
                    onClick = {
                        activity?.let { viewModel.authenticate(state.inventoryId, SignInMethod.EmailPassword, it) }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("connection.password"),
                    enabled = !state.busy && activity != null
                ) { PasswordLabel() }
            }
            // Confirm appears only before confirmation, when connecting is allowed and no discard
            // review is open; on a collision its label becomes "Onboard local alongside".
            if (!state.confirmed && state.canConnect && !state.reviewingDiscard) {
                Button(
                    onClick = { viewModel.confirm(state.inventoryId) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("connection.confirm"),
                    enabled = !state.busy
                ) {
                    ConfirmLabel(state)
                }
            }
            // Removing the local copy is offered before confirmation only when the review reports
            // a Collision.
            if (!state.confirmed && state.review?.choice == ConnectionChoice.Collision && !state.reviewingDiscard) {
                OutlinedButton(
                    onClick = { viewModel.reviewDiscard(state.inventoryId) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("connection.discard"),
                    enabled = !state.busy
                ) { DiscardLabel() }
            }
            // This expects discardReviewId to be set whenever reviewingDiscard is true; if it is
            // null, the click throws IllegalArgumentException from requireNotNull.
            if (state.reviewingDiscard) {
                Button(
                    onClick = {
                        viewModel.confirmDiscard(state.inventoryId, requireNotNull(state.discardReviewId))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("connection.discard.confirm"),
                    enabled = !state.busy,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) { DiscardConfirmLabel() }
            }
            // After confirmation, a LocalWorkChanged phase sends the user back into the same
            // discard review that the collision path uses.
            if (state.confirmed && !state.reviewingDiscard &&
                state.phase == ConnectionPhase.LocalWorkChanged
            ) {
                Button(
                    onClick = { viewModel.reviewDiscard(state.inventoryId) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("connection.discard.reviewAgain"),
                    enabled = !state.busy
                ) { ReviewAgainLabel() }
            }
            // Retry appears for confirmed, non-rejected states that need no sign-in and have a
            // phase of null, Offline, WaitingForUpdate, WaitingForHistory, SignInRequired or
            // Failed. For example, Offline with canAuthenticate false shows "Retry", while a null
            // phase shows "Resume".
            if (state.confirmed && !state.reviewingDiscard && !state.rejected &&
                !state.canAuthenticate && state.phase !in setOf(
                    ConnectionPhase.PersonDeleted,
                    ConnectionPhase.Connected,
                    ConnectionPhase.LocalWorkChanged
                )
            ) {
                Button(
                    onClick = { viewModel.retry(state.inventoryId) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("connection.retry"),
                    enabled = !state.busy
                ) { RetryLabel(state) }
            }
            // This always-present bottom button runs the same back action as the top bar, so it
            // also leaves a discard review before it ever closes.
            TextButton(
                onClick = back,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(if (canCancel) "connection.cancel" else "connection.close"),
                enabled = !state.busy
            ) { CancelOrCloseLabel(state, canCancel) }
        }
    }
}

/**
 * The title changes only during discard review and does not reflect the identity-choice branch.
 */
@Composable
private fun TopBarTitle(state: InventoryConnectionScreenState) =
    Text(if (state.reviewingDiscard) "Remove local Inventory" else "Connect Inventory")

@Composable
private fun TopBarNavigation(back: () -> Unit, state: InventoryConnectionScreenState, canCancel: Boolean) {
    // Disabled while busy, like every other action, and its content description follows the same
    // cancel-or-close rule as the bottom button.
    IconButton(onClick = back, enabled = !state.busy, modifier = Modifier.testTag("connection.back")) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = if (canCancel) "Cancel" else "Close")
    }
}

@Composable
private fun CancelOrCloseText(canCancel: Boolean) = Text(if (canCancel) "Cancel" else "Close")

/**
 * Unlike CancelOrCloseText, this label checks for discard review first, so the connection branch
 * shows "Back" there while the identity branch never does.
 */
@Composable
private fun CancelOrCloseLabel(state: InventoryConnectionScreenState, canCancel: Boolean) =
    Text(if (state.reviewingDiscard) "Back" else if (canCancel) "Cancel" else "Close")

@Composable
private fun ReviewRetryLabel() = Text("Review again")

@Composable
private fun GoogleLabel() = Text("Continue with Google")

@Composable
private fun EmailLabel() = Text("Continue with email code")

@Composable
private fun PasswordLabel() = Text("Continue with email and password")

/**
 * The label follows the same Collision check as the explanatory text, so the button wording and
 * the prose always agree.
 */
@Composable
private fun ConfirmLabel(state: InventoryConnectionScreenState) =
    Text(if (state.review?.choice == ConnectionChoice.Collision) "Onboard local alongside" else "Connect this Inventory")

@Composable
private fun DiscardLabel() = Text("Remove local Inventory instead")

@Composable
private fun DiscardConfirmLabel() = Text("Remove and open cloud Inventories")

@Composable
private fun ReviewAgainLabel() = Text("Review local work again")

/**
 * A null phase is read as an interrupted attempt, so the button resumes it instead of retrying a
 * known phase.
 */
@Composable
private fun RetryLabel(state: InventoryConnectionScreenState) = Text(if (state.phase == null) "Resume" else "Retry")
