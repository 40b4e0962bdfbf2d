/*
 * Keeps one preset draft in a SavedStateHandle as a serialized string under a single key.
 */
package com.norsarix.app.ui.setups

import androidx.lifecycle.SavedStateHandle
import com.norsarix.app.data.repository.PresetDraft

class PresetLibrarySavedState(private val saved: SavedStateHandle) {
    fun draft(): PresetDraft? = saved.get<String>(DRAFT)?.let(PresetDraft::restore)

    fun retain(draft: PresetDraft?) {
        // Null removes the key instead of storing null, so draft() then returns null.
        if (draft == null) saved.remove<String>(DRAFT) else saved[DRAFT] = draft.serialize()
    }

    private companion object {
        const val DRAFT = "preset_draft"
    }
}
