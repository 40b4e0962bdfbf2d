/*
 * Renders the settings screen as a lazy list of optional navigation rows, plus account and capture
 * items, using UI state from the view model and optional local-erasure state. While an erasure
 * review is pending or committed, only the erasure confirmation is shown. Capture settings are
 * reached through a disclosure dialog whose open flag survives recreation. Each change to that
 * flag or to capture readiness is reported to the session.
 */
package com.norsarix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.session.DisplayCaptureObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import feedback.kit.FeedbackKit

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel = hiltViewModel(),
    onSyncActivity: (() -> Unit)? = null,
    onPresetLibrary: (() -> Unit)? = null,
    onSetup: (() -> Unit)? = null,
    onIdentity: (() -> Unit)? = null,
    localErasure: LocalClientErasureViewModel? = null,
    onErasureVisibilityChanged: (Boolean) -> Unit = {},
) {
    val state by viewModel.uiState.collectAsState()
    // Stays null when no erasure view model is passed, so every later erasure check treats that
    // case as absent.
    val erasure = localErasure?.state?.collectAsState()?.value
    // Keyed on the view model instance, so opened() runs once when that instance enters
    // composition, not on every recomposition.
    LaunchedEffect(localErasure) { localErasure?.opened() }
    // SideEffect runs after each successful composition, so the parent always hears the current
    // visibility, including while the confirmation replaces the list.
    SideEffect { onErasureVisibilityChanged(erasure?.review != null || erasure?.committed == true) }
    // The confirmation needs the view model to act on, so both values must be present; returning
    // here skips the capture dialog and the list entirely.
    if (localErasure != null && erasure != null && (erasure.review != null || erasure.committed)) {
        LocalClientErasureConfirmation(erasure, localErasure)
        return
    }
    val captureState by FeedbackKit.displayCaptureReady.collectAsState()
    val context = LocalContext.current
    // rememberSaveable keeps the dialog open across configuration changes.
    var disclosureVisible by rememberSaveable { mutableStateOf(false) }
    // Restarts whenever either key changes, so the session records each combination; opening the
    // dialog while capture is not ready reports (true, not ready).
    LaunchedEffect(disclosureVisible, captureState) {
        session.state(DisplayCaptureObservation(disclosureVisible, captureState))
    }

    if (disclosureVisible) {
        // Every exit path logs its own action and closes the dialog; only the confirm button goes
        // on to open the display-capture settings.
        AlertDialog(
            onDismissRequest = {
                session.action("settings.capture.dismiss")
                disclosureVisible = false
            },
            title = { Text("Allow Screen Recording for feedback?") },
            text = {
                Text("FeedbackKit can capture an explicit screenshot or a short 5-minute evidence recording when you request it. Each screenshot or recording requires a separate MediaProjection grant. You can stop recording or cancel the request from the FeedbackKit overlay before it runs.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        session.action("settings.capture.continue")
                        disclosureVisible = false
                        FeedbackKit.openDisplayCaptureSettings(context)
                    },
                ) { Text("Open settings") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        session.action("settings.capture.notNow")
                        disclosureVisible = false
                    },
                ) { Text("Not now") }
            },
            modifier = Modifier.testTag("settings.capture.disclosure"),
        )
    }

    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .testTag("settings.content"),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { SettingsHeader() }

        // Each row appears only when its callback is non-null, in a fixed order: identity, sync,
        // setup, then presets.
        onIdentity?.let { openIdentity ->
            item { SettingsIdentityItem(openIdentity) }
        }

        onSyncActivity?.let { openActivity ->
            item { SettingsSyncItem(openActivity) }
        }

        onSetup?.let { openSetup ->
            item { SettingsSetupItem(openSetup) }
        }

        onPresetLibrary?.let { openPresetLibrary ->
            item { SettingsPresetItem(openPresetLibrary) }
        }

        // The erasure row needs both the view model and an explicit available flag; a null state
        // counts as unavailable.
        if (localErasure != null && erasure?.available == true) {
            item { SettingsErasureItem(localErasure, erasure) }
        }
        // The error item depends only on an error being present, not on availability, so it can
        // appear without the erasure row.
        erasure?.error?.let { item { SettingsErasureErrorItem(it, localErasure, erasure) } }
        item { SettingsAccountItem(viewModel, state) }

        // The capture item never opens settings itself; it only raises the disclosure dialog
        // above.
        item {
            SettingsCaptureItem(
                requestCaptureSettings = { disclosureVisible = true },
                ready = captureState,
                state = state,
            )
        }
    }
}
