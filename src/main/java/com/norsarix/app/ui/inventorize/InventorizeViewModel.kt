/*
 * Builds one AI add workflow when the view model is created and exposes its state, AI access and
 * photo capture to the screen. The workflow gets the selected inventory's repository,
 * viewModelScope and the saved state handle, so its coroutines are tied to this view model.
 */
package com.norsarix.app.ui.inventorize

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
import com.norsarix.app.ui.navigation.InventorizeDestination
import com.norsarix.app.ui.navigation.RetainedAddDestination
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * Inventorize with AI: drives the shared [AiAddWorkflow] for the selected inventory,
 * starting with AI analysis and an optional starting place from the route.
 */
@HiltViewModel
class InventorizeViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    repository: InventorRepository,
    telemetry: ClientTelemetry,
) : ViewModel() {
    /**
     * The parent id comes from the optional inventorize route target, so a missing parentId gives
     * null. resumeTarget is looked up only for the Inventorize retained flow.
     */
    val workflow = AiAddWorkflow(
        repository = repository.forSelectedInventory(),
        scope = viewModelScope,
        saved = savedStateHandle,
        action = AiAction.Analyze,
        parentId = InventorizeDestination.targetOrNull(savedStateHandle)?.itemId,
        resumeTarget = RetainedAddDestination.targetOrNull(
            savedStateHandle,
            RetainedAddFlow.Inventorize,
        ),
        telemetry = telemetry,
    )

    /**
     * Both properties return the workflow's own objects, so the screen and the workflow share one
     * state flow.
     */
    val uiState: StateFlow<AiAddState> = workflow.state
    val aiAccess: AiAccessWorkflow = workflow.access

    /**
     * Hands the captured photo file straight to the workflow.
     */
    fun onPhotoCaptured(file: File) {
        workflow.capture(file)
    }
}
