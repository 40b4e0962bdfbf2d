/*
 * Builds the settings items: a shared card shell, link cards that open other screens, the privacy
 * controls for diagnostics and analytics, the erasure entry with its error and confirmation views,
 * and the Feedback card wrapper. Each piece takes its state and its view model callbacks from the
 * caller. Only the capture item keeps state of its own, a disclosure flag. Erasure runs through
 * LocalClientErasureViewModel: open, then review with confirm or cancel, and once it is committed,
 * resume is the only action offered.
 */
package com.norsarix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.telemetry.DiagnosticsMode
import com.norsarix.app.ui.theme.cardSurface

@Composable
internal fun SettingsHeader() {
    Text("Settings", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(vertical = 8.dp))
}

/**
 * Every settings card shares this shape and surface colour: the title, then the content in one
 * column spaced 8dp apart.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = cardSurface)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * A link card is a short description plus an Open button; the tag lets tests find that button.
 */
@Composable
private fun SettingsLinkItem(title: String, text: String, tag: String, onOpen: () -> Unit) {
    SettingsCard(title) {
        Text(text, style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = onOpen, modifier = Modifier.testTag(tag)) { Text("Open") }
    }
}

/**
 * Each link item below fixes its title, description and test tag; only onOpen varies.
 */
@Composable
internal fun SettingsIdentityItem(onOpen: () -> Unit) =
    SettingsLinkItem("Person", "Your display name, sign-in identities and sign-out.", "settings.identity", onOpen)

@Composable
internal fun SettingsSyncItem(onOpen: () -> Unit) =
    SettingsLinkItem("Sync activity", "Changes waiting to sync and their progress.", "settings.syncActivity", onOpen)

@Composable
internal fun SettingsSetupItem(onOpen: () -> Unit) =
    SettingsLinkItem("Inventory setup", "The kinds of Items this Inventory holds.", "settings.setup", onOpen)

@Composable
internal fun SettingsPresetItem(onOpen: () -> Unit) =
    SettingsLinkItem("Preset library", "Setups saved for new Inventories.", "settings.presets", onOpen)

/**
 * The review button is off while an erasure call is busy.
 */
@Composable
internal fun SettingsErasureItem(localErasure: LocalClientErasureViewModel, erasure: LocalClientErasureState) {
    SettingsCard("Erase this Client") {
        Text("Removes every Inventory, photo and setting from this device.", style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = localErasure::open, enabled = !erasure.busy, modifier = Modifier.testTag("settings.eraseClient.open")) {
            Text("Review erasure")
        }
    }
}

/**
 * localErasure may be null, and then no Continue button can be shown, even after a commit.
 */
@Composable
internal fun SettingsErasureErrorItem(error: String, localErasure: LocalClientErasureViewModel?, erasure: LocalClientErasureState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("settings.eraseClient.error"))
        // A committed erasure can only go on.
        if (erasure.committed && localErasure != null) {
            Button(onClick = localErasure::resume, enabled = !erasure.busy, modifier = Modifier.testTag("settings.eraseClient.resume")) { Text("Continue") }
        }
    }
}

@Composable
internal fun SettingsAccountItem(viewModel: SettingsViewModel, state: SettingsUiState) {
    SettingsCard("Privacy") {
        Text("Diagnostics", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per DiagnosticsMode entry, tagged by the enum name; the chip matching the
            // saved mode is selected.
            DiagnosticsMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.telemetry.diagnostics == mode,
                    onClick = { viewModel.setDiagnostics(mode) },
                    label = { Text(mode.label()) },
                    enabled = !state.telemetrySaving,
                    modifier = Modifier.testTag("settings.diagnostics.${mode.name}"),
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Share usage analytics", modifier = Modifier.weight(1f))
            // The switch shows the stored value and hands the new one to setAnalytics, so it moves
            // only when the state updates.
            Switch(
                checked = state.telemetry.analytics,
                onCheckedChange = viewModel::setAnalytics,
                enabled = !state.telemetrySaving,
                modifier = Modifier.testTag("settings.analytics"),
            )
        }
        // A single message covers a failed save of either the diagnostics mode or the analytics
        // switch.
        if (state.telemetryError) {
            Text("Couldn't save this setting. Try again.", color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("settings.telemetry.error"))
        }
    }
}

/**
 * The when is exhaustive, so a new DiagnosticsMode entry needs its label here.
 */
private fun DiagnosticsMode.label(): String = when (this) {
    DiagnosticsMode.Live -> "Send"
    DiagnosticsMode.OnDevice -> "On device"
    DiagnosticsMode.Off -> "Off"
}

/** The Feedback card ([SettingsCardItem]); its display-capture button asks for the disclosure. */
@Composable
internal fun LazyItemScope.SettingsCaptureItem(requestCaptureSettings: () -> Unit, ready: Boolean, state: SettingsUiState) {
    // Holding the callback in updated state lets the effect call the latest one without
    // restarting.
    val request = rememberUpdatedState(requestCaptureSettings)
    // The card sets this flag when its capture button is pressed.
    val disclosure = remember { mutableStateOf(false) }
    // The effect clears the flag before calling the request, so each press gives one call and the
    // flag is ready for the next press; the restart caused by clearing it does nothing.
    LaunchedEffect(disclosure.value) { if (disclosure.value) { disclosure.value = false; request.value() } }
    // The card gets State holders instead of values, so it reads the current ready and state each
    // time it runs; with(card) { invoke() } then renders it.
    val card = SettingsCardItem(disclosure, rememberUpdatedState(ready), rememberUpdatedState(state))
    with(card) { invoke() }
}

/** Replaces the settings while an erasure is reviewed or, once committed, until it is handed off. */
@Composable
internal fun LocalClientErasureConfirmation(erasure: LocalClientErasureState, localErasure: LocalClientErasureViewModel) {
    // The whole confirmation scrolls, so a long inventory list stays reachable.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp).testTag("settings.eraseClient.review"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Erase this Client?", style = MaterialTheme.typography.headlineSmall)
        if (erasure.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        erasure.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val review = erasure.review
        // With a review, the inventories are listed, and both confirm and cancel hand that same
        // review back.
        if (review != null) {
            Text("These Inventories and their photos will be erased from this device:")
            // An empty review still offers confirm and cancel, and says there are no Inventories.
            if (review.local.inventories.isEmpty()) Text("No Inventories.")
            review.local.inventories.forEach { Text(it.name, modifier = Modifier.testTag("settings.eraseClient.inventory.${it.id}")) }
            Button(onClick = { localErasure.confirm(review) }, enabled = !erasure.busy, modifier = Modifier.testTag("settings.eraseClient.confirm")) {
                Text("Erase this Client")
            }
            TextButton(onClick = { localErasure.cancel(review) }, enabled = !erasure.busy, modifier = Modifier.testTag("settings.eraseClient.cancel")) {
                Text("Cancel")
            }
        } else {
            // With no review the erasure is treated as under way; resume is the only action left.
            Text("This Client's data is being erased.")
            Button(onClick = localErasure::resume, enabled = !erasure.busy, modifier = Modifier.testTag("settings.eraseClient.resume")) { Text("Continue") }
        }
    }
}
