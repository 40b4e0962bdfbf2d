package com.norsarix.app.portrait

import java.io.File

/** A photo waiting to be attached, as the screens show it. */
sealed interface PortraitSnapshot {
    data object Empty : PortraitSnapshot

    data class Pending(val shot: File, val box: CropBox, val boxIsWhole: Boolean) : PortraitSnapshot
}
