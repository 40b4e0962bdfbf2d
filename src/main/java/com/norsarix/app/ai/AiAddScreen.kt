/*
 * Drives the AI add flow as one of several full-screen views, checked in this order: access
 * screen, open correction, item editor, crop, refinement, camera, and otherwise the main column by
 * phase. Each earlier branch returns, so only one view is drawn at a time. Everything is read from
 * workflow's state flows, and every action calls a workflow method whose state change causes
 * recomposition. The camera flag and the id of the item awaiting discard are the only local state,
 * and both are saveable.
 */
package com.norsarix.app.ai

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norsarix.app.ui.components.CameraCapture
import com.norsarix.app.ui.components.ShotCropper

/**
 * The shared AI add screen: access check, camera, analysis, then the review of every suggested
 * item with its correction, editor, crop and refinement. [launchKey] keys the camera state and
 * [contextLabel] prefixes the test tags; Done leaves through [onDone].
 */
@Composable
fun AiAddScreen(
    title: String,
    workflow: AiAddWorkflow,
    onDone: () -> Unit,
    launchKey: String = "aiAdd",
    contextLabel: String = launchKey,
) {
    val access by workflow.access.state.collectAsState()
    // The State object is kept as well as its value and handed to each item's content, so that
    // content reads later values through it.
    val stateHolder = workflow.state.collectAsState()
    val state = stateHolder.value
    // Keyed by launchKey: a different key starts with the camera closed.
    var camera by rememberSaveable(launchKey) { mutableStateOf(false) }
    // Holds the id of the item awaiting discard confirmation. It is shared with every item's
    // content, and a non-null id opens the dialog at the bottom.
    val discardState = rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on the phase and placed before the access check, so onDone runs when the phase becomes
    // Done even while the access screen is showing.
    LaunchedEffect(state.phase) { if (state.phase == AiAddPhase.Done) onDone() }
    // Checked first, so an open correction, editor or crop stays hidden while AI access is
    // anything but Available.
    if (access.access != AiAccess.Available) {
        AiAccessScreen(title, access, workflow.access::refresh, onDone)
        return
    }
    state.correction?.let { review ->
        val id = review.itemId
        AddCorrectionScreen(
            review = review, busy = state.busy, error = state.error,
            onKind = { workflow.correctionKind(id, it) },
            onMapping = { workflow.correctionMapping(id, it) },
            onLocation = { workflow.correctionLocation(id, it) },
            onApply = { workflow.applyCorrection(id) },
            onCancel = { workflow.cancelCorrection(id) },
            onBack = { workflow.closeCorrection(id) },
        )
        return
    }
    if (state.editor != null) return AddItemEditor(state, workflow)
    state.crop?.let { crop ->
        BackHandler { workflow.closeCrop() }
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), Arrangement.spacedBy(12.dp)) {
            Text("Crop photo", style = MaterialTheme.typography.titleLarge)
            ShotCropper(crop.shot, crop.box, { workflow.setCropBox(it) })
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The crop can be applied only when the workflow is idle and has no pending writes.
            Button({ workflow.applyCrop() }, enabled = !state.busy && state.pendingWrites == 0) { Text("Use crop") }
            TextButton({ workflow.closeCrop() }, enabled = !state.busy) { Text("Back") }
        }
        return
    }
    // state.refining is ignored when the workflow doesn't support refinement.
    if (state.refining && workflow.supportsRefinement) return AiRefinementScreen(state, workflow)
    if (camera) {
        CameraCapture(
            Modifier.fillMaxSize(),
            workflow.photoInputs,
            { camera = false; workflow.capture(it) },
            { camera = false; workflow.captureFailed() },
        )
        return
    }
    // Back on the main column calls onDone directly, not workflow.done.
    BackHandler(onBack = onDone)
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when (state.phase) {
            AiAddPhase.Camera -> {
                // The camera opens only when startCapture returns true.
                Button({ if (workflow.startCapture()) camera = true }, Modifier.testTag("$contextLabel.capture"), !state.busy) {
                    Text("Take photo")
                }
                TextButton(onDone) { Text("Cancel") }
            }
            // A failed step leaves the retained Shot to analyze again or to retake.
            AiAddPhase.Analyzing, AiAddPhase.Error -> {
                // Analyzing with an error shows the same retry and retake buttons as the Error
                // phase.
                if (state.phase == AiAddPhase.Analyzing && state.error == null) {
                    CircularProgressIndicator()
                    Text("Looking at your photo…")
                } else {
                    Button(workflow::retryAnalysis, enabled = !state.busy) { Text("Retry analysis") }
                    OutlinedButton(workflow::retake, enabled = !state.busy) { Text("Retake") }
                }
            }
            // Done still draws the results until the effect at the top calls onDone.
            AiAddPhase.Results, AiAddPhase.Done -> {
                LazyColumn(Modifier.weight(1f).testTag("$contextLabel.results"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are keyed by item id, so each card keeps its state with its item when
                    // the list changes.
                    items(state.drafts, key = { it.item.id }) { draft ->
                        Card(Modifier.fillMaxWidth()) {
                            AiAddItemContent(draft, draft.item, draft.status, draft.item.id, workflow, discardState, stateHolder)
                        }
                    }
                }
                // Shared gate for every action below. For example, busy = false with pendingWrites
                // = 1 still disables all of them.
                val ready = !state.busy && state.pendingWrites == 0
                // Shown only while at least one draft is unresolved.
                if (state.drafts.any { !it.isResolved }) Button(workflow::confirmAll, enabled = ready) { Text("Save all") }
                if (state.drafts.any { it.status == RetainedAddStatus.NeedsAttention }) {
                    OutlinedButton(workflow::retryFailed, enabled = ready) { Text("Retry failed") }
                }
                if (workflow.supportsRefinement) OutlinedButton(workflow::openRefinement, enabled = ready) { Text("Refine with AI") }
                OutlinedButton(workflow::retake, enabled = ready) { Text("Retake") }
                // Done does not call onDone itself; the screen leaves once the phase becomes Done,
                // through the effect at the top.
                Button(workflow::done, Modifier.testTag("$contextLabel.done"), ready) { Text("Done") }
            }
        }
    }
    // Confirm clears the id before discarding; dismissing the dialog or tapping Keep clears it
    // without discarding.
    discardState.value?.let { id ->
        AlertDialog(
            onDismissRequest = { discardState.value = null },
            title = { Text("Discard this item?") },
            confirmButton = { TextButton({ discardState.value = null; workflow.discard(id) }) { Text("Discard") } },
            dismissButton = { TextButton({ discardState.value = null }) { Text("Keep") } },
        )
    }
}
