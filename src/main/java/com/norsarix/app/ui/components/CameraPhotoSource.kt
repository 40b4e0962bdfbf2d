package com.norsarix.app.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import java.io.File

interface CameraPhotoSource {
    /**
     * onError carries no cause, so callers can show only a generic failure.
     */
    fun capture(onSaved: (File) -> Unit, onError: () -> Unit)
}

/**
 * The camera source available to composables. Null means camera capture is unavailable.
 */
val LocalCameraPhotoSource = staticCompositionLocalOf<CameraPhotoSource?> { null }
