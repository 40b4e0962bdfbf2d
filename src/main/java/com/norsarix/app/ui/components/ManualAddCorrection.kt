/*
 * Shows the correction screen for a pending manual add, forwarding its callbacks to the workflow
 * with the correction's item id, while back only hides.
 */
package com.norsarix.app.ui.components

import androidx.compose.runtime.Composable
import com.norsarix.app.ai.AddCorrectionScreen

@Composable
fun ManualAddCorrection(state: ManualAddState, workflow: ManualAddWorkflow) {
    // Throws IllegalStateException unless state.correction is set, so compose this only while a
    // correction exists.
    val review = checkNotNull(state.correction); val id = review.itemId; val busy = state.busy; val error = state.error
    AddCorrectionScreen(review = review, busy = busy, error = error, onKind = { workflow.correctionKind(id, it) }, onMapping = { workflow.correctionMapping(id, it) }, onLocation = { workflow.correctionLocation(id, it) }, onApply = { workflow.applyCorrection(id) }, onCancel = { workflow.cancelCorrection(id) }, onBack = workflow::hide)
}
