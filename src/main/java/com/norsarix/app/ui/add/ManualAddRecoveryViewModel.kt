/*
 * Builds a Manual-Add workflow that resumes an existing retained Add, and records which capture
 * method the person picks. The workflow gets the repository scoped to the selected inventory, the
 * saved state and viewModelScope, so its coroutines end when this ViewModel is cleared.
 */
package com.norsarix.app.ui.add

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norsarix.app.data.model.RetainedAddFlow
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.telemetry.AnalyticsAddMethod
import com.norsarix.app.telemetry.AnalyticsEvent
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.components.ManualAddWorkflow
import com.norsarix.app.ui.navigation.RetainedAddDestination

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

/**
 * Manual-Add workflow pre-targeted at an existing retained Add, taken from the saved
 * navigation arguments.
 */
@HiltViewModel
class ManualAddRecoveryViewModel @Inject constructor(
    repository: InventorRepository,
    saved: SavedStateHandle,
    private val telemetry: ClientTelemetry,
) : ViewModel() {
    /**
     * The resume handle comes from the saved navigation arguments for the Manual flow. It tells
     * the workflow which retained Add to continue instead of starting a new one.
     */
    val workflow = ManualAddWorkflow(
        repository = repository.forSelectedInventory(),
        savedState = saved,
        scope = viewModelScope,
        resumeHandle = RetainedAddDestination.requireTarget(saved, RetainedAddFlow.Manual).handle,
        telemetry = telemetry,
    )

    fun photograph() {
        telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.PHOTOGRAPH))
    }

    fun gallery() {
        telemetry.analytics(AnalyticsEvent.AddMethod(AnalyticsAddMethod.GALLERY))
    }
}
