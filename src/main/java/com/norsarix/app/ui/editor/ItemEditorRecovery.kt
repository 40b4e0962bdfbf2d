/*
 * Keeps two serialized drafts in SavedStateHandle: the current revision, replaced on every retain,
 * and the first revision recorded through retainOriginal.
 */
package com.norsarix.app.ui.editor

import androidx.lifecycle.SavedStateHandle

/** Reads and replaces the revision that the platform retains across process death. */
class ItemEditorRecovery(private val savedState: SavedStateHandle) {
    fun draft() = savedState.get<String>(DRAFT)?.let(ItemEditorDraft::restore)
    fun original() = savedState.get<String>(ORIGINAL)
    fun retain(draft: ItemEditorDraft) = savedState.set(DRAFT, draft.serialize())
    fun retainOriginal(draft: ItemEditorDraft) {
        // Only the first call stores the original; later calls change nothing until clear removes
        // both keys.
        if (original() == null) savedState[ORIGINAL] = draft.serialize()
    }
    fun clear() {
        savedState.remove<String>(DRAFT)
        savedState.remove<String>(ORIGINAL)
    }

    private companion object {
        const val DRAFT = "itemEditorDraft"
        const val ORIGINAL = "itemEditorOriginal"
    }
}
