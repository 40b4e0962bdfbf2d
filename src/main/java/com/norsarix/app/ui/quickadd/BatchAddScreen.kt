package com.norsarix.app.ui.quickadd

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.ai.AddCorrectionScreen
import com.norsarix.app.ai.AddItemEditor
import com.norsarix.app.ai.AiAccess
import com.norsarix.app.ai.AiAccessScreen
import com.norsarix.app.ai.AiFactChoices
import com.norsarix.app.batch.BatchPhase
import com.norsarix.app.batch.BatchShot
import com.norsarix.app.batch.ParentCandidate
import com.norsarix.app.batch.ShotStatus
import com.norsarix.app.batch.isOpenable
import com.norsarix.app.batch.legalParents
import com.norsarix.app.batch.rankParents
import com.norsarix.app.portrait.CropBox
import com.norsarix.app.ui.components.CameraCapture
import com.norsarix.app.ui.components.ShotCropper

/**
 * Batch add: AI access check, then the camera strip, the list of shots and one shot's review, as
 * the batch session's phase says. Leaves through [onDone] once the session should leave.
 */
@Composable
fun BatchAddScreen(onDone: () -> Unit, viewModel: BatchAddViewModel = hiltViewModel()) {
    val access by viewModel.aiAccess.state.collectAsState()
    val state by viewModel.uiState.collectAsState()
    val snapshot = state.snapshot
    LaunchedEffect(snapshot.shouldLeave) { if (snapshot.shouldLeave) onDone() }
    if (access.access != AiAccess.Available) return AiAccessScreen("Batch add", access, viewModel.aiAccess::refresh, onDone)
    val openId = snapshot.openId
    val correction = state.correction
    if (correction != null && openId != null) {
        return AddCorrectionScreen(
            state = correction, busy = state.pendingWrites > 0, error = state.error,
            selectKind = { viewModel.correctionKind(openId, it) },
            selectMapping = { viewModel.correctionMapping(openId, it) },
            selectLocation = { viewModel.correctionLocation(openId, it) },
            undoDerivedChanges = { viewModel.applyCorrection(openId) },
            cancel = { viewModel.closeCorrection(openId, cancel = true) },
            close = { viewModel.closeCorrection(openId) },
        )
    }
    state.editor?.let { editor ->
        return AddItemEditor(
            editor, false, state.pendingWrites, state.error, "Back to shot",
            { viewModel.changeEditor(editor.itemId, it) }, { viewModel.closeEditor(editor.itemId) }, viewModel::retryRetention,
        )
    }
    BackHandler(onBack = viewModel::back)
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), Arrangement.spacedBy(12.dp)) {
        Text("Batch add", style = MaterialTheme.typography.titleLarge)
        Text("Adding to ${snapshot.startingPlacePath ?: snapshot.startingPlaceName ?: "this Inventory"}")
        if (state.loading || state.pendingWrites > 0) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.leaveMessage?.let { TextButton(viewModel::retryRetention) { Text("$it Retry") } }
        state.toast?.let { TextButton(viewModel::consumeToast, Modifier.testTag("batch.toast")) { Text(it) } }
        when (snapshot.phase) {
            BatchPhase.Camera -> {
                // Keyed on the shot count, so the camera starts afresh for each next shot.
                key(snapshot.shots.size) {
                    CameraCapture(
                        Modifier.weight(1f).fillMaxWidth(), viewModel.photoInputs,
                        { if (viewModel.onCaptureStarted()) viewModel.onPhotoCaptured(it) }, viewModel::back,
                    )
                }
                Text("${snapshot.liveCount} shots taken")
                if (snapshot.lastLive != null) OutlinedButton({ viewModel.dropLast() }) { Text("Drop last shot") }
                Button(viewModel::done, Modifier.testTag("batch.review"), snapshot.liveCount > 0) { Text("Review shots") }
            }
            BatchPhase.List -> BatchShotList(state, viewModel)
            BatchPhase.Detail -> snapshot.openShot?.let { shot ->
                BatchShotReview(shot, snapshot.workList.indexOf(shot) + 1, snapshot.liveCount, state, viewModel)
            }
        }
    }
}

@Composable
private fun ColumnScope.BatchShotList(state: BatchAddUiState, viewModel: BatchAddViewModel) {
    val snapshot = state.snapshot
    if (snapshot.savedCount > 0) Text("Added ${snapshot.savedCount} so far")
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        itemsIndexed(snapshot.workList, key = { _, shot -> shot.id }) { index, shot ->
            Card(Modifier.fillMaxWidth().testTag("batch.shot.$index").clickable(shot.isOpenable) { viewModel.open(shot.id) }) {
                Column(Modifier.padding(16.dp)) {
                    Text(shot.name.ifEmpty { "Shot ${index + 1}" }, style = MaterialTheme.typography.titleMedium)
                    Text(shotStatusText(shot))
                }
            }
        }
    }
    snapshot.leftoverConfirmMessage?.let { message ->
        Text(message)
        Button(viewModel::discardRemaining, Modifier.testTag("batch.discardRemaining")) { Text("Discard them and leave") }
        OutlinedButton(viewModel::stay) { Text("Keep reviewing") }
        return
    }
    OutlinedButton(viewModel::addPhotos) { Text("Add photos") }
    Button(viewModel::done, Modifier.testTag("batch.done"), state.pendingWrites == 0) { Text("Done") }
}

private fun shotStatusText(shot: BatchShot): String = when (shot.status) {
    ShotStatus.Looking -> "Looking at the photo…"
    ShotStatus.Ready -> shot.parentPath.ifEmpty { "Ready to review" }
    ShotStatus.Error -> shot.reason
    ShotStatus.Saving -> "Saving…"
    ShotStatus.Saved -> "Saved"
    ShotStatus.Discarded -> "Discarded"
}

@Composable
private fun ColumnScope.BatchShotReview(shot: BatchShot, index: Int, count: Int, state: BatchAddUiState, viewModel: BatchAddViewModel) {
    var picking by remember(shot.id) { mutableStateOf(false) }
    val review = state.review
    val idle = state.pendingWrites == 0
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
        Text("Shot $index of $count", style = MaterialTheme.typography.titleMedium)
        when (shot.status) {
            ShotStatus.Ready -> {
                ShotCropper(shot.photo, shot.box ?: CropBox.WHOLE, { viewModel.setBox(it) })
                OutlinedTextField(shot.name, { viewModel.changeName(it) }, Modifier.fillMaxWidth().testTag("batch.name"), label = { Text("Name") })
                OutlinedTextField(shot.description, { viewModel.changeDescription(it) }, Modifier.fillMaxWidth(), label = { Text("Description") })
                Text("Kind: ${state.types.firstOrNull { it.id == shot.typeId }?.label ?: "Not chosen"}")
                Text("Place: ${shot.parentPath.ifEmpty { "Not chosen" }}")
                OutlinedButton({ picking = true }) { Text("Change place") }
                review?.let { AiFactChoices(it.conflicts, idle) { label, id -> viewModel.chooseFact(shot.id, label, id) } }
                val resolved = review != null && review.conflicts.isEmpty()
                OutlinedButton({ viewModel.reviewKind(shot.id, null) }, enabled = resolved && idle) { Text("Correct kind & location") }
                OutlinedButton({ viewModel.editDetails(shot.id) }, enabled = resolved && idle) { Text("Edit details") }
                Button({ viewModel.approve(shot.id) }, Modifier.testTag("batch.approve"), resolved && idle) { Text("Approve") }
            }
            ShotStatus.Error -> {
                Text(shot.reason, color = MaterialTheme.colorScheme.error)
                Button({ viewModel.retry(shot.id) }) { Text("Retry") }
            }
            else -> Text(shotStatusText(shot))
        }
    }
    if (shot.status == ShotStatus.Ready || shot.status == ShotStatus.Error) {
        OutlinedButton({ viewModel.discard(shot.id) }, Modifier.testTag("batch.discard")) { Text("Discard") }
    }
    TextButton(viewModel::back) { Text("Back to shots") }
    if (picking) {
        BatchPlacePicker(legalParents(shot.typeId, state.parents), { picking = false }) {
            picking = false
            viewModel.setPlace(it.id, it.path, shot.id)
        }
    }
}

@Composable
private fun BatchPlacePicker(parents: List<ParentCandidate>, onDismiss: () -> Unit, onPick: (ParentCandidate) -> Unit) {
    var query by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text("Choose a place") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search places") })
                if (parents.isEmpty()) Text("No place can hold this kind.")
                LazyColumn {
                    itemsIndexed(rankParents(query, parents)) { _, parent ->
                        TextButton({ onPick(parent) }, Modifier.fillMaxWidth()) { Text(parent.path) }
                    }
                }
            }
        },
    )
}
