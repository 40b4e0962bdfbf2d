package com.norsarix.app.ui.components

import androidx.compose.runtime.Composable
import com.norsarix.app.ai.AddCorrectionScreen

@Composable
fun ManualAddCorrection(state: ManualAddState, workflow: ManualAddWorkflow) {
    // Throws IllegalStateException when no correction is retained, so render only while correction
    // is set; all callbacks target its itemId.
    val review = checkNotNull(state.correction); val id = review.itemId; val busy = state.busy; val error = state.error
    AddCorrectionScreen(state = review, busy = busy, error = error, selectKind = { workflow.correctionKind(id, it) }, selectMapping = { workflow.correctionMapping(id, it) }, selectLocation = { workflow.correctionLocation(id, it) }, undoDerivedChanges = { workflow.applyCorrection(id) }, cancel = { workflow.cancelCorrection(id) }, close = workflow::hide)
}
