/*
 * Stores three recovery values in a SavedStateHandle under fixed keys; read bundles them into one
 * BatchAddRecoveryState, and each retain call updates its own key independently.
 */
package com.norsarix.app.ui.quickadd

import androidx.lifecycle.SavedStateHandle

/** Mapping between the screen's recovery state and saved-state keys. */
internal class BatchAddSavedState(private val saved: SavedStateHandle) {
    fun read(): BatchAddRecoveryState = BatchAddRecoveryState(
        handle = saved.get<String>(HANDLE),
        editorShotId = saved.get<String>(EDITOR),
        correctionShotId = saved.get<String>(CORRECTION),
    )

    fun retainHandle(value: String?) { put(HANDLE, value) }
    fun retainEditor(value: String?) { put(EDITOR, value) }
    fun retainCorrection(value: String?) { put(CORRECTION, value) }

    private fun put(key: String, value: String?) {
        // Null removes the key rather than storing null, so no stale id survives and read still
        // yields null.
        if (value == null) saved.remove<String>(key) else saved.set(key, value)
    }

    private companion object {
        const val HANDLE = "batch.add.handle"
        const val EDITOR = "batch.add.editor"
        const val CORRECTION = "batch.add.correction"
    }
}
