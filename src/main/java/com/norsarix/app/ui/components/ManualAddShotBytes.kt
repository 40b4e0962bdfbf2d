/*
 * Wraps a file and reads its whole contents into memory when asked.
 */
package com.norsarix.app.ui.components

import java.io.File

internal class ManualAddShotBytes(private val file: File) {
    fun readBytes(): ByteArray = file.readBytes()
}
