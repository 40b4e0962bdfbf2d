/*
 * Drives a resumed add flow from the workflow held by ManualAddRecoveryViewModel and renders
 * whatever its state calls for. A pending correction replaces the whole screen, and so does the
 * camera when its flag is set. Otherwise the screen shows a title, a progress bar and an error
 * with an exit, overlaid by the photo source sheet or the add form. Photos from the camera or the
 * gallery both reach the workflow through shot, after being written under workflow.photoInputs.
 * Three saved flags track the camera, the source sheet and whether the form has been seen, and
 * onDone runs once the form was shown and then hidden with nothing busy.
 */
package com.norsarix.app.ui.add

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.norsarix.app.ui.components.AddItemSheet
import com.norsarix.app.ui.components.CameraCapture
import com.norsarix.app.ui.components.ManualAddCorrection
import com.norsarix.app.ui.components.PhotoSourceSheet
import com.norsarix.app.ui.components.copyUriToCache

@Composable
fun ManualAddRecoveryScreen(
    onDone: () -> Unit,
    viewModel: ManualAddRecoveryViewModel = hiltViewModel()
) {
    val workflow = viewModel.workflow
    val state by workflow.state.collectAsState()
    val context = LocalContext.current
    // These flags are saved across recreation; opened in particular must survive, or a rebuilt
    // screen would lose the fact that the form was shown and never call onDone.
    var camera by rememberSaveable { mutableStateOf(false) }
    var source by rememberSaveable { mutableStateOf(false) }
    var opened by rememberSaveable { mutableStateOf(false) }
    val gallery = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let {
            // A cancelled pick gives a null uri and a failed copy shows a short message and gives
            // null here; in both cases the workflow gets no photo and the state stays as it was.
            runCatching { context.copyUriToCache(it, workflow.photoInputs) }
                .onFailure {
                    Toast.makeText(context, "Could not attach the image", Toast.LENGTH_SHORT).show()
                }
                .getOrNull()
                ?.also(workflow::shot)
        }
    }
    // Finish once the sheet has been shown and later closed with no work pending.
    LaunchedEffect(state.visible, state.busy) {
        // Example: visible true sets opened; visible then false with busy true waits; busy turning
        // false reruns the effect and calls onDone. If visible is false from the start, opened
        // stays false and nothing happens.
        if (state.visible) opened = true else if (opened && state.busy.not()) onDone()
    }
    BackHandler {
        // Back closes the camera first, then hides the form, and only leaves the screen when
        // neither is up.
        if (camera) camera = false else if (state.form != null) workflow.hide() else onDone()
    }
    // A pending correction takes the whole screen and returns early, so the camera, the sheets and
    // the form are not composed.
    if (state.correction != null) {
        ManualAddCorrection(state, workflow)
        return
    }
    if (camera) {
        CameraCapture(Modifier.fillMaxSize(), workflow.photoInputs, { workflow.shot(it); camera = false }, { camera = false }); return
    }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        Text("Retained Add", style = MaterialTheme.typography.titleLarge)
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.form == null) {
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            TextButton(onDone) { Text("Give up") }
        }
    }
    // Each choice clears source first, which lets the add form below show again once the camera or
    // the picker is done.
    if (source) {
        PhotoSourceSheet(
            {
                viewModel.photograph()
                source = false
                camera = true
            },
            {
                viewModel.gallery()
                source = false
                gallery.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }
        ) { source = false }
    }
    // The form is hidden while the source sheet is open so that only one sheet shows; both photo
    // actions open that sheet, and the trailing lambda passes the form's actionId to reviewFiling.
    if (state.visible && source.not()) state.form?.let { form ->
        AddItemSheet(
            title = "Continue Add",
            form,
            state.types,
            state.owners,
            Modifier,
            workflow::hide,
            { value: String -> workflow.change { it.copy(name = value) } },
            { value: String -> workflow.change { it.copy(typeId = value) } },
            { value: String -> workflow.change { it.copy(ownerId = value) } },
            { value: String -> workflow.change { it.copy(description = value) } },
            { source = true },
            workflow::crop,
            { source = true },
            workflow::save,
            workflow::discard
        ) { workflow.reviewFiling(form.actionId) }
    }
}
