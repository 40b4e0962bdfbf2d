/*
 * Wraps a single AiAddWorkflow in a Hilt view model and exposes its state and access workflow to
 * the screen. The workflow is built from forSelectedInventory(), the view model's scope and saved
 * state, the Placement action, and a resume target looked up in saved state for the Quick flow.
 * Captured photos go straight to the workflow.
 */
package com.norsarix.app.ui.quickadd

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norsarix.app.ai.AiAccessWorkflow
import com.norsarix.app.ai.AiAction
import com.norsarix.app.ai.AiAddState
import com.norsarix.app.ai.AiAddWorkflow
import com.norsarix.app.data.model.RetainedAddFlow
import com.norsarix.app.data.repository.InventorRepository
import com.norsarix.app.telemetry.ClientTelemetry
import com.norsarix.app.ui.navigation.RetainedAddDestination
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * The default empty SavedStateHandle only applies when the constructor is called directly, since
 * Hilt supplies its own handle.
 */
@HiltViewModel
class QuickAddViewModel @Inject constructor(
    repository: InventorRepository,
    savedStateHandle: SavedStateHandle = SavedStateHandle(),
    telemetry: ClientTelemetry
) : ViewModel() {
    /**
     * Built once at construction, so uiState and aiAccess below always refer to this same
     * instance.
     */
    val workflow = AiAddWorkflow(
        repository.forSelectedInventory(), viewModelScope, savedStateHandle,
        AiAction.Placement, resumeTarget = RetainedAddDestination.targetOrNull(savedStateHandle, RetainedAddFlow.Quick), telemetry = telemetry
    )
    val uiState: StateFlow<AiAddState> = workflow.state
    val aiAccess: AiAccessWorkflow = workflow.access

    /**
     * The file is handed over without checks; any handling is up to the workflow.
     */
    fun onPhotoCaptured(file: File) {
        workflow.capture(file)
    }
}
