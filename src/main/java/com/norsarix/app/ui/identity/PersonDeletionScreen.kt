/*
 * Runs the confirmation flow for deleting a Person and shows one of four steps (Authenticate,
 * CloudLoss, DeviceLoss, Recovery), drawn from the view model's state flow. On entry it calls
 * model.open. Sign-in, both confirmations, cancel and retry are handed back to the model, so the
 * screen itself holds no flow state. While shown, the window carries FLAG_SECURE. When
 * state.openRecovery becomes true, the screen restarts MainActivity in a cleared task and finishes
 * the hosting Activity.
 */
package com.norsarix.app.ui.identity

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norsarix.app.MainActivity
import com.norsarix.app.R
import com.norsarix.app.util.PendingClientWorkKind
import com.norsarix.identity.SignInMethod
import java.util.concurrent.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonDeletionScreen(
    personId: String,
    model: PersonDeletionViewModel,
    onCancel: () -> Unit,
) {
    // Every emission of the model's state recomposes the screen, and all branches below read this
    // one snapshot.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // Walks the ContextWrapper chain until it finds the hosting Activity, or gives null. With
    // null, the secure flag is skipped, the sign-in buttons are disabled and finish() is never
    // called. The walk is repeated only when the context changes.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
    }

    // Mark the window secure while this screen is shown; on exit the flag is
    // cleared again only if it was not set before and the Client is not closed.
    DisposableEffect(activity) {
        val activityWindow = activity?.window
        // A missing window counts as already secure, so onDispose never clears a flag this effect
        // did not set. For example, if FLAG_SECURE was already in the flags, wasAlreadySecure is
        // true and the flag stays on after leaving.
        val wasAlreadySecure = activityWindow == null ||
            activityWindow.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        activityWindow?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // Reads state.value at dispose time rather than the composed state, so the latest
            // closed value decides whether protection is kept.
            val mustKeepProtection = model.state.value.closed
            if (!wasAlreadySecure && !mustKeepProtection && activity != null) {
                activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    // Runs once for each personId and model pair. Changing either one cancels the running call and
    // calls open again, and leaving composition cancels it.
    LaunchedEffect(personId, model) { model.open(personId) }

    // Keyed on the flag, so this restarts every time openRecovery flips. The false case returns at
    // once, so only a true value triggers navigation.
    LaunchedEffect(state.openRecovery) {
        if (!state.openRecovery) return@LaunchedEffect
        try {
            // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task and
            // clears the current one. NEW_TASK is also required when the context is not an
            // Activity.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            // Finishing happens only after the launch succeeds. With no Activity, only the new
            // task is started.
            activity?.finish()
        } catch (cancelled: CancellationException) {
            // Cancelling the effect's coroutine, for example when openRecovery changes or the
            // screen leaves composition, is rethrown so it is not reported as a navigation
            // failure.
            throw cancelled
        } catch (e: Exception) {
            // Any other failure, such as no Activity being found to handle the intent, goes back
            // to the model instead of crashing.
            model.navigationFailed()
        }
    }

    // The back gesture, the arrow and the Cancel button all share this action. onCancel runs only
    // when model.cancel returns true, so the model decides whether leaving is allowed.
    val cancel = {
        if (model.cancel()) onCancel()
    }
    // Always enabled, so system back still goes through model.cancel after closing, even though
    // the arrow and Cancel button are then hidden.
    BackHandler(onBack = cancel)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    if (!state.closed) {
                        // The arrow is hidden once the Client is closed and disabled while an
                        // operation is busy.
                        IconButton(onClick = cancel, enabled = !state.busy) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))
                        }
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Width is capped at 600dp and centred by the Box's TopCenter alignment. Vertical
            // scrolling lets long Inventory lists fit.
            Column(
                Modifier
                    .widthIn(max = 600.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The progress bar and error text sit above every step, so failures stay visible
                // whichever step is active.
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("deletion.confirmation.error"))
                }
                when (state.step) {
                    PersonDeletionStep.Authenticate -> {
                        Text("Verify your sign-in", style = MaterialTheme.typography.titleLarge)
                        Text("Use a sign-in identity already linked to this Person. Then review the cloud and device data that deletion will permanently remove.")
                        // Each sign-in button passes the resolved Activity to model.authenticate.
                        // Buttons stay disabled while busy or when no Activity was found.
                        Button(
                            onClick = { activity?.let { model.authenticate(SignInMethod.Google, it) } },
                            enabled = !state.busy && activity != null,
                            modifier = Modifier.testTag("deletion.confirmation.google"),
                        ) { Text(stringResource(R.string.deletion_verify_google)) }
                        OutlinedButton(
                            onClick = { activity?.let { model.authenticate(SignInMethod.EmailOtp, it) } },
                            enabled = !state.busy && activity != null,
                            modifier = Modifier.testTag("deletion.confirmation.email"),
                        ) { Text(stringResource(R.string.deletion_verify_email)) }
                        OutlinedButton(
                            onClick = { activity?.let { model.authenticate(SignInMethod.EmailPassword, it) } },
                            enabled = !state.busy && activity != null,
                            modifier = Modifier.testTag("deletion.confirmation.password"),
                        ) { Text(stringResource(R.string.deletion_verify_password)) }
                    }
                    // If review is null, this step draws nothing beyond the progress bar, the
                    // error and Cancel.
                    PersonDeletionStep.CloudLoss -> state.review?.let { review ->
                        Text("Delete this Person and cloud data?", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "You cannot undo this deletion. It removes this Person and all their cloud Inventories, Photos and personal presets. Other Clients will lose access.",
                            modifier = Modifier.testTag("deletion.confirmation.cloudWarning"),
                        )
                        Text("Cloud Inventories to delete:")
                        // An empty list shows a placeholder line instead of an empty section.
                        if (review.cloud.inventories.isEmpty()) Text("No cloud Inventories.")
                        review.cloud.inventories.forEach { Text(it.name) }
                        Text("Next, review the data that will also be erased from this device.")
                        // The exact review shown on screen is passed back, so the confirmation
                        // refers to what the user saw.
                        Button(
                            onClick = { model.confirmCloud(review) },
                            enabled = !state.busy,
                            modifier = Modifier.testTag("deletion.confirmation.cloud.confirm"),
                        ) { Text(stringResource(R.string.deletion_confirm_cloud)) }
                    }
                    PersonDeletionStep.DeviceLoss -> state.review?.let { review ->
                        Text("Also erase this Client?", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Device-only Inventories have no server copy. Deletion permanently erases every Inventory on this Client, Photos, local presets, cached cloud data and all unfinished or unsynchronized work.",
                            modifier = Modifier.testTag("deletion.confirmation.deviceWarning"),
                        )
                        Text("Device-only Inventories to erase:")
                        if (review.client.native.local.inventories.isEmpty()) Text("No device-only Inventories.")
                        review.client.native.local.inventories.forEach { Text(it.name) }
                        // This section appears only when there is pending work. Each entry shows
                        // its inventoryName when present and otherwise a label for its kind.
                        if (review.client.pendingWork.entries.isNotEmpty()) {
                            Text("Unfinished work to erase:")
                            review.client.pendingWork.entries.forEach { Text(it.inventoryName ?: when (it.kind) {
                                PendingClientWorkKind.InventoryCreation -> "Unfinished Inventory creation"
                                PendingClientWorkKind.LocalClone -> "Unfinished local Clone"
                                PendingClientWorkKind.SignIn -> "Unfinished sign-in"
                                PendingClientWorkKind.InventoryConnection -> "Unfinished Inventory connection"
                            }) }
                        }
                        // This warning is independent of the lists above and depends only on the
                        // cloud flag in the review.
                        if (review.client.native.cloud.hasUnsynchronizedWork) {
                            Text("This Client has cloud work that has not finished synchronizing. Those changes will be lost too.")
                        }
                        Text("Cancel to keep your data. Continuing closes this Client while deletion is resolved.")
                        // Per the text above, confirming here is the step after which the Client
                        // closes while deletion is resolved.
                        Button(
                            onClick = { model.confirmDevice(review) },
                            enabled = !state.busy,
                            modifier = Modifier.testTag("deletion.confirmation.device.confirm"),
                        ) { Text(stringResource(R.string.deletion_confirm_device)) }
                    }
                    PersonDeletionStep.Recovery -> {
                        // remoteDeleted switches both the title and the explanation between
                        // "already deleted" and "still preparing".
                        Text(if (state.remoteDeleted) "This Person was deleted" else "Preparing deletion", style = MaterialTheme.typography.titleLarge)
                        Text(if (state.remoteDeleted) {
                            "Cloud data on this Client must be removed. Device-only Inventories and unfinished local work are retained."
                        } else {
                            "This Client stays closed until deletion is accepted or cancellation is confirmed."
                        })
                        // Retry is offered only when idle and not already navigating away, so it
                        // cannot overlap a running operation or the restart.
                        if (!state.busy && !state.openRecovery) {
                            Button(onClick = model::retryRecovery) { Text(stringResource(R.string.retry)) }
                        }
                    }
                }
                // Like the back arrow, Cancel disappears once the Client is closed, leaving system
                // back as the only way to reach cancel.
                if (!state.closed) {
                    TextButton(
                        onClick = cancel,
                        enabled = !state.busy,
                        modifier = Modifier.testTag("deletion.confirmation.cancel"),
                    ) { Text(stringResource(R.string.cancel)) }
                }
            }
        }
    }
}
