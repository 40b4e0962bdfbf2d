/*
 * Keeps the settings screen state for telemetry preferences by copying each value of the telemetry
 * preferences flow into its UI state and reporting every UI state to the session. User changes are
 * logged as session actions and written through one save helper. That helper runs the write on the
 * IO dispatcher, marks the state as saving meanwhile and sets an error flag if the write throws.
 */
package com.norsarix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.session.SettingsObservation
import com.norsarix.app.session.session
import com.norsarix.app.session.state
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.telemetry.DiagnosticsMode
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val telemetry: ClientTelemetry,
) : ViewModel() {

    /**
     * Seeded with the stored preferences, so the first state is correct before the collector below
     * runs.
     */
    private val mutableState = MutableStateFlow(
        SettingsUiState(telemetry = telemetry.preferences.value),
    )

    val uiState: StateFlow<SettingsUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // StateFlow skips equal values, so each distinct state, including changes to saving
            // and error, is reported once.
            uiState.collect { state ->
                session.state(SettingsObservation(
                    diagnostics = state.telemetry.diagnostics.name,
                    analytics = state.telemetry.analytics,
                    saving = state.telemetrySaving,
                    error = state.telemetryError,
                ))
            }
        }
        viewModelScope.launch {
            telemetry.preferences.collect { preferences ->
                mutableState.update { current -> current.copy(telemetry = preferences) }
            }
        }
    }

    fun setDiagnostics(mode: DiagnosticsMode) {
        session.action("settings.diagnostics", "mode" to mode.name)
        saveTelemetry { telemetry.setDiagnostics(mode) }
    }

    fun setAnalytics(enabled: Boolean) {
        session.action("settings.analytics", "enabled" to enabled)
        saveTelemetry { telemetry.setAnalytics(enabled) }
    }

    private fun saveTelemetry(save: () -> Unit) {
        // A change requested while a save is pending is dropped, not queued.
        if (mutableState.value.telemetrySaving) return
        mutableState.update { current ->
            current.copy(telemetrySaving = true, telemetryError = false)
        }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { save() }
            } catch (exception: CancellationException) {
                // Rethrown so that clearing the ViewModel cancels quietly instead of showing an
                // error.
                throw exception
            } catch (exception: Exception) {
                // Report the failure through the UI state instead of letting it
                // escape the viewModelScope.
                mutableState.update { current -> current.copy(telemetryError = true) }
            } finally {
                // Runs on success, failure and cancellation, so saving never stays stuck. The
                // error flag stays set until the next save clears it.
                mutableState.update { current -> current.copy(telemetrySaving = false) }
            }
        }
    }

}
