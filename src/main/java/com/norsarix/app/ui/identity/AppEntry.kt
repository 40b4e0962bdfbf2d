/*
 * Chooses the app's top-level UI from the step in FirstScreenViewModel's state: every step except
 * Inventories shows FirstScreen, while Inventories passes the inventory picker and connection view
 * models to AppNavigation. Those two view models come from the caller, or are created by Hilt only
 * in the steps that use them. Screen analytics are sent whenever the analytics screen changes. The
 * Erasing step runs a cleanup pass and reports the outcome through finishErasure or erasureFailed.
 */
package com.norsarix.app.ui.identity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import coil.Coil
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.AnalyticsScreen
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.inventories.InventoryConnectionViewModel
import com.norsarix.app.ui.inventories.InventoryPickerViewModel
import com.norsarix.app.ui.navigation.AppNavigation
import java.util.concurrent.CancellationException

@Composable
fun AppEntry(
    first: FirstScreenViewModel = hiltViewModel(), picker: InventoryPickerViewModel? = null,
    connection: InventoryConnectionViewModel? = null, telemetry: ClientTelemetry,
) {
    val state by first.state.collectAsState()
    val context = LocalContext.current
    // Erasing needs the inventory view models only when resetNavigation is set, so that
    // prepareForErasure can run on them.
    val needsNavigation = state.step == FirstScreenStep.Inventories ||
        state.step == FirstScreenStep.Erasing && state.resetNavigation
    val inventoryPicker = picker ?: if (needsNavigation) hiltViewModel() else null
    val inventoryConnection = connection ?: if (needsNavigation) hiltViewModel() else null
    val screen = when (state.step) {
        FirstScreenStep.Loading, FirstScreenStep.Erasing, FirstScreenStep.Inventories -> null
        FirstScreenStep.Email -> AnalyticsScreen.EMAIL
        else -> AnalyticsScreen.FIRST_SCREEN
    }
    LaunchedEffect(telemetry, screen) { screen?.let { telemetry.analytics(AnalyticsEvent.Screen(it)) } }
    // Also keyed on cleanupAttempt, so a retry while still in Erasing runs the cleanup again.
    LaunchedEffect(state.step, state.cleanupAttempt) {
        if (state.step == FirstScreenStep.Erasing) try {
            inventoryPicker?.prepareForErasure(); inventoryConnection?.prepareForErasure()
            Coil.imageLoader(context).memoryCache?.clear()
            first.finishErasure()
        } catch (e: CancellationException) { throw e } catch (_: Exception) { first.erasureFailed() }
    }
    if (state.step == FirstScreenStep.Inventories) {
        val currentPicker = checkNotNull(inventoryPicker)
        val currentConnection = checkNotNull(inventoryConnection)
        val inventoryState by currentPicker.state.collectAsState()
        // Creation waits until the picker has finished loading without an error, and is checked
        // again whenever either of those changes.
        LaunchedEffect(state.createInventory, inventoryState.loading, inventoryState.error) {
            if (state.createInventory && !inventoryState.loading && inventoryState.error == null) {
                currentPicker.create(); first.creationOpened()
            }
        }
        // A non-null id starts recovery once, and reviewOpened is then reported.
        LaunchedEffect(state.reviewInventoryId) {
            if (state.reviewInventoryId != null) { currentConnection.recover(); first.reviewOpened() }
        }
        AppNavigation(currentPicker, currentConnection, telemetry)
    } else FirstScreen(first, state)
}
