package com.norsarix.app.ui.components

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File

/**
 * The device's camera app as the [CameraPhotoSource]: each shot is taken through
 * [ActivityResultContracts.TakePicture] into camera/shot.jpg in the app's cache, which the camera
 * app writes through the FileProvider "<package>.camera" (res/xml/camera_paths.xml).
 */
@Composable
fun rememberDeviceCamera(): CameraPhotoSource {
    val context = LocalContext.current
    val shot = remember { File(context.cacheDir, "camera/shot.jpg") }
    val pending = remember { arrayOfNulls<Pair<(File) -> Unit, () -> Unit>>(1) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val (onSaved, onError) = pending[0] ?: return@rememberLauncherForActivityResult
        pending[0] = null
        if (saved) onSaved(shot) else onError()
    }
    return remember(camera) {
        object : CameraPhotoSource {
            override fun capture(onSaved: (File) -> Unit, onError: () -> Unit) {
                shot.parentFile?.mkdirs()
                pending[0] = onSaved to onError
                try {
                    camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.camera", shot))
                } catch (e: ActivityNotFoundException) {
                    // No camera app on the device.
                    pending[0] = null
                    onError()
                }
            }
        }
    }
}
