/*
 * Runs the camera screen as a small state machine on access, then takes one photo. If permission
 * is already granted it goes straight to the shutter; otherwise it explains the reason, asks for
 * permission, and ends in either the shutter or a denial message. Each shot, whether from the
 * device source or from a UI test hook, goes through deliver. deliver copies the file into the
 * inventory's inputs on the IO dispatcher and calls onCaptured with that copy. Any failure sets
 * failed.
 */
package com.norsarix.app.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.norsarix.app.portrait.InventoryPhotoInputs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes one photo through [LocalCameraPhotoSource] once camera permission is granted. The shot is
 * copied into [previewInputs] (the inventory's photo inputs) before [onCaptured] gets it.
 */
@Composable
fun CameraCapture(
    modifier: Modifier,
    previewInputs: InventoryPhotoInputs,
    onCaptured: (File) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val source = LocalCameraPhotoSource.current
    val scope = rememberCoroutineScope()
    // This is checked on every recomposition, but remember below only uses the value from the
    // first composition.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    var access by remember { mutableStateOf(if (granted) CameraAccess.Granted else CameraAccess.Reason) }
    var failed by remember { mutableStateOf(false) }
    // The launcher result moves Requesting to Granted or Denied; nothing here moves Denied back to
    // Reason.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        access = if (it) CameraAccess.Granted else CameraAccess.Denied
    }
    // onCaptured receives the copy in the inventory's inputs, not the source file. Any throw, such
    // as copy failing to create its directory, is caught and shows the retry message instead.
    val deliver: (File) -> Unit = { shot ->
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { previewInputs.copy { shot.inputStream() } } }
                .onSuccess(onCaptured)
                .onFailure { failed = true }
        }
    }
    // UI tests queue photos in UiTestHooks; with autoShutter on, the camera delivers the next one.
    LaunchedEffect(access) {
        // Keyed on access, so this runs once access becomes Granted; with nothing queued,
        // consumePendingPhoto gives null and nothing is delivered.
        if (access == CameraAccess.Granted && UiTestHooks.autoShutter) UiTestHooks.consumePendingPhoto()?.let(deliver)
    }
    Column(
        modifier.padding(24.dp).testTag("camera"),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The permission states are checked before source, so a device without a camera still
        // shows the permission prompts first.
        when {
            access == CameraAccess.Reason -> {
                Text("Allow the camera to take photos of your Items.")
                Button(onClick = { access = CameraAccess.Requesting; permission.launch(Manifest.permission.CAMERA) }, modifier = Modifier.testTag("camera.allow")) {
                    Text("Allow camera")
                }
            }
            access == CameraAccess.Requesting -> Text("Waiting for camera permission")
            access == CameraAccess.Denied -> Text("Camera permission was denied. You can allow it in system settings or choose a photo from the gallery.")
            source == null -> Text("No camera is available on this device.")
            else -> {
                if (failed) Text("Couldn't take the photo. Try again.")
                // Resetting failed first hides the old error while a new capture runs; the error
                // callback sets it again.
                Button(onClick = { failed = false; source.capture(deliver) { failed = true } }, modifier = Modifier.testTag("camera.shutter")) {
                    Text("Take photo")
                }
            }
        }
        // Shown in every access state, so the person can leave during or after a permission
        // request.
        TextButton(onClick = onDismiss, modifier = Modifier.testTag("camera.close")) { Text("Close") }
    }
}
