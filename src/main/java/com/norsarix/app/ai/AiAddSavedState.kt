/*
 * Keeps the AI Add workflow's recoverable values in a SavedStateHandle, so they can outlive
 * process recreation. read() gathers every key into one AiAddRecoveryState, and an absent boolean
 * reads as false. The retain methods each write one value, and passing null removes that key.
 * clearWorkflow drops the workflow keys together.
 */
package com.norsarix.app.ai

import androidx.lifecycle.SavedStateHandle

/**
 * Saved-state keys of one AI Add workflow. Every retained handle has a writer
 * and a cleanup here.
 */
internal class AiAddSavedState(private val saved: SavedStateHandle) {

    fun read() = AiAddRecoveryState(
        handle = saved[HANDLE],
        pendingPhotoPath = saved[PENDING_PHOTO],
        pendingParentId = saved[PENDING_PARENT],
        editorHandle = saved[EDITOR],
        cropHandle = saved[CROP],
        correctionHandle = saved[CORRECTION],
        refining = saved[REFINING] ?: false,
        resumeConsumed = saved[RESUME_CONSUMED] ?: false,
    )

    fun retainHandle(value: String?) = put(HANDLE, value)

    /**
     * The parent is stored or removed with every path, so a parent left from an earlier photo
     * never pairs with a new one.
     */
    fun retainPendingPhoto(path: String, parentId: String?) {
        saved[PENDING_PHOTO] = path
        put(PENDING_PARENT, parentId)
    }

    fun clearPendingPhoto() {
        clear(PENDING_PHOTO)
        clear(PENDING_PARENT)
    }

    fun retainEditor(value: String?) = put(EDITOR, value)

    fun retainCrop(value: String?) = put(CROP, value)

    fun retainCorrection(value: String?) = put(CORRECTION, value)

    /**
     * False removes the key instead of storing it, and read() then returns false through its
     * default.
     */
    fun retainRefining(value: Boolean) {
        if (value) saved[REFINING] = true else saved.remove<Boolean>(REFINING)
    }

    fun consumeResume() {
        saved[RESUME_CONSUMED] = true
    }

    /**
     * The resume flag is not among these keys, so once consumeResume runs it stays set in this
     * saved state.
     */
    fun clearWorkflow() {
        clear(HANDLE)
        clear(EDITOR)
        clear(CROP)
        clear(CORRECTION)
        clear(REFINING)
        clearPendingPhoto()
    }

    private fun put(key: String, value: String?) {
        if (value == null) saved.remove<String>(key) else saved[key] = value
    }

    private fun clear(key: String) {
        saved.remove<String>(key)
    }

    private companion object {
        const val HANDLE = "ai.add.handle"
        const val PENDING_PHOTO = "ai.add.pendingPhoto"
        const val PENDING_PARENT = "ai.add.pendingParent"
        const val EDITOR = "ai.add.editor"
        const val CROP = "ai.add.crop"
        const val CORRECTION = "ai.add.correction"
        const val REFINING = "ai.add.refining"
        const val RESUME_CONSUMED = "resumeAdd.consumed"
    }
}
